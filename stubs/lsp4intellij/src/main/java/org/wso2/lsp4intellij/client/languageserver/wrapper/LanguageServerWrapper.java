// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// The connection to the session's language server (SessionConnectionProvider over the session's LSP channel, and the
// didOpen/didClose notifications) is brought in with the language-features issue; this wrapper keeps the session's
// editors and their EditorEventManagers.
package org.wso2.lsp4intellij.client.languageserver.wrapper;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wso2.lsp4intellij.client.languageserver.requestmanager.RequestManager;
import org.wso2.lsp4intellij.editor.EditorEventManager;

/** The language client of one session (one project): its request manager and the managers of its open editors. */
public class LanguageServerWrapper {

    private final ClSession session;
    private final RequestManager requestManager = new RequestManager();
    private final Map<Editor, EditorEventManager> managers = new ConcurrentHashMap<>();

    public LanguageServerWrapper(ClSession session) {
        this.session = session;
    }

    public ClSession getSession() {
        return session;
    }

    public Project getProject() {
        return session.project;
    }

    public RequestManager getRequestManager() {
        return requestManager;
    }

    /** Gives an editor of a file of this session its EditorEventManager; other editors, and editors already connected, are left alone. */
    public void connect(Editor editor) {
        if (managers.containsKey(editor)) {
            return;
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (!(file instanceof SessionVirtualFile) || ((SessionVirtualFile) file).getSession() != session) {
            return;
        }
        String uri = session.toURI(file);
        if (uri == null) {
            return;
        }
        EditorEventManager manager = new EditorEventManager(editor, new TextDocumentIdentifier(uri), this);
        if (managers.putIfAbsent(editor, manager) == null) {
            manager.documentOpened();
        }
    }

    /** Drops the editor's EditorEventManager, if it has one here. */
    public void disconnect(Editor editor) {
        EditorEventManager manager = managers.remove(editor);
        if (manager != null) {
            manager.documentClosed();
        }
    }

    /** Drops the managers of all editors. */
    public void stop() {
        for (Editor editor : new ArrayList<>(managers.keySet())) {
            disconnect(editor);
        }
    }
}
