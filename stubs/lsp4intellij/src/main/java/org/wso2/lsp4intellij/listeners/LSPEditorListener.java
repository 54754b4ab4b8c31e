// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.listeners;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;

import java.util.Optional;

import org.wso2.lsp4intellij.IntellijLanguageClient;
import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

/** Connects editors of session files to their session's language client when they are created, and disconnects them when released. */
public class LSPEditorListener implements EditorFactoryListener {

    @Override
    public void editorCreated(EditorFactoryEvent event) {
        LanguageServerWrapper wrapper = wrapperFor(event.getEditor());
        if (wrapper != null) {
            wrapper.connect(event.getEditor());
        }
    }

    @Override
    public void editorReleased(EditorFactoryEvent event) {
        LanguageServerWrapper wrapper = wrapperFor(event.getEditor());
        if (wrapper != null) {
            wrapper.disconnect(event.getEditor());
        } else {
            // the session's client is already gone: make sure the editor's manager does not stay registered
            EditorEventManager manager = EditorEventManagerBase.forEditor(event.getEditor());
            if (manager != null) {
                manager.documentClosed();
            }
        }
    }

    private static LanguageServerWrapper wrapperFor(Editor editor) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(file);
        return session.map(s -> IntellijLanguageClient.getServerWrapperFor(s.project)).orElse(null);
    }
}
