// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.utils;

import com.intellij.openapi.application.ApplicationManager;

/** Thread helpers over the host's Application. */
public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    /** Runs the task later on the UI thread, through the Application. */
    public static void invokeLater(Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(runnable);
    }
}
