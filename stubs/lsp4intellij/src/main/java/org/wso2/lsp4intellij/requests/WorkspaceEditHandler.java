// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.requests;

/** Applies workspace edits in the fork; here it only serves as a logger category for the plug-in. */
public final class WorkspaceEditHandler {

    private WorkspaceEditHandler() {
    }
}
