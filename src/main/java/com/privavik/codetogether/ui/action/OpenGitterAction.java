/*
 * Opens the community chat room on Gitter in the system browser. update is empty, so the default
 * presentation stays as it is.
 */
package com.privavik.codetogether.ui.action;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class OpenGitterAction extends AnAction
{

    private static final String GITTER_CT_URL = "https://gitter.im/example-org/community/";

    public OpenGitterAction()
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
            // new URL throws a checked exception, so the constant address still sits inside a try
            // block.
            BrowserUtil.browse(new URL(GITTER_CT_URL));
        }
        catch (MalformedURLException e)
        {
        }

    }

}
