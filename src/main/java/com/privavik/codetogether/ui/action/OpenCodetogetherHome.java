/*
 * Opens the home page stored in the constant in the system browser. update is empty, so the action
 * keeps its default presentation.
 */
package com.privavik.codetogether.ui.action;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class OpenCodetogetherHome extends AnAction
{

    /**
     * Named like the learning-center constant, but holds the site root rather than the docs page.
     */
    private static final String LEARNINGCENTER_URL = "https://www.vendor-site.example/meuE/";

    public OpenCodetogetherHome()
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
