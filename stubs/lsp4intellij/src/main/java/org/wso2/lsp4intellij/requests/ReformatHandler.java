// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.requests;

import com.intellij.openapi.editor.Editor;

import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

/** Reformats documents through the language server. */
public final class ReformatHandler {

    private ReformatHandler() {
    }

    /** Reformats the editor's document through its manager, if it has one (off the UI thread: it waits for the server). */
    public static void reformatFile(Editor editor) {
        EditorEventManager manager = EditorEventManagerBase.forEditor(editor);
        if (manager != null) {
            java.util.concurrent.CompletableFuture.runAsync(manager::reformat);
        }
    }
}
