/*
 * Helpers that dispatch work to the platform UI thread, optionally inside a read or write action,
 * plus window lookup and text-pane sizing.
 */
package com.privavik.codetogether.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JTextPane;

public class UIUtils {

    /**
     * Queues run and returns at once; the Sync variants block the caller until run has finished on
     * the UI thread.
     */
    public static final void runInUIAsync(Runnable run) {
        ApplicationManager.getApplication().invokeLater(run);
    }

    public static final void runInUISync(Runnable run) {
        ApplicationManager.getApplication().invokeAndWait(run);
    }

    public static final void writeInUIAsync(Runnable run) {
        // The write action is taken on the UI thread when the queued task runs, not on the calling
        // thread.
        ApplicationManager.getApplication().invokeLater(() -> WriteAction.run(() -> run.run()));
    }

    public static final void readInUIAsync(Runnable run) {
        ApplicationManager.getApplication().invokeLater(() -> ReadAction.run(() -> run.run()));
    }

    public static final void writeInUISync(Runnable run) {
        ApplicationManager.getApplication().invokeAndWait(() -> WriteAction.run(() -> run.run()));
    }

    public static final void openPresenceView(Project project) {
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("CodeTogether");
        if (toolWindow != null) {
            toolWindow.show(null);
        }
    }

    public static void setPreferredSize(JTextPane textPane, int width) {
        // A fixed width with a very tall height lets the pane wrap its text at that width, so the
        // preferred height read next fits the wrapped text; width 300 gives a preferred size of
        // 300 by that height.
        textPane.setSize(new Dimension(width, Short.MAX_VALUE));
        textPane.setPreferredSize(new Dimension(width, textPane.getPreferredSize().height));
    }

    public static Window getVisibleFrame() {
        // With no Application yet, null is returned before WindowManager is asked.
        if (ApplicationManager.getApplication() != null) {
            return WindowManager.getInstance().findVisibleFrame();
        }
        return null;
    }
}
