/*
 * Opens the IntelliJ quick-start guide on the documentation site in the system browser. update is
 * empty, so the default presentation is kept.
 */
package com.privavik.codetogether.ui.action;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class OpenQuickStartPage extends AnAction
{

    /**
     * Named LEARNINGCENTER_URL like the other page actions, but points at the pair-programming
     * quick-start page.
     */
    private static final String LEARNINGCENTER_URL = "https://www.vendor-site.example/meuE/docs/three-steps-to-pair-programming-intellij/";

    public OpenQuickStartPage()
    {

    }

    @Override
    public void update(AnActionEvent e)
    {
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent event)
    {
        try
        {
            BrowserUtil.browse(new URL(LEARNINGCENTER_URL));
        }
        catch (MalformedURLException e)
        {
        }

    }

}
