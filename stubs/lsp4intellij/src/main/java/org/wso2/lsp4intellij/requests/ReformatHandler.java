// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// Formatting through the session's language server is brought in with the language-features issue: until then
// reformatFile sends nothing and leaves the document as it is.
package org.wso2.lsp4intellij.requests;

import com.intellij.openapi.editor.Editor;

/** Reformats documents through the language server. */
public final class ReformatHandler {

    private ReformatHandler() {
    }

    /** Reformats the editor's document. The request path comes with the language-features issue: no change yet. */
    public static void reformatFile(Editor editor) {
    }
}
