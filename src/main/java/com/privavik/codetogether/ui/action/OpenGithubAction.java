/*
 * Opens the project's repository page on GitHub in the system browser. The empty update leaves the
 * default presentation unchanged.
 */
package com.privavik.codetogether.ui.action;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public class OpenGithubAction extends AnAction
{

    private static final String GITHUB_CT_URL = "https://github.com/example-org/example-project/";

    public OpenGithubAction()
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
            // new URL throws a checked exception, so the fixed address still needs a try; the
            // catch ignores it.
            BrowserUtil.browse(new URL(GITHUB_CT_URL));
        }
        catch (MalformedURLException e)
        {
        }

    }

}
