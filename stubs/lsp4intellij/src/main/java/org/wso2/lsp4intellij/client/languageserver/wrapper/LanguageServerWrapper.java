// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// The session's language server is reached over the session's LSP channel (SessionConnectionProvider) with LSP4J's
// launcher; this wrapper also keeps the session's editors and their EditorEventManagers.
package org.wso2.lsp4intellij.client.languageserver.wrapper;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.lsp.SessionConnectionProvider;
import com.privavik.eclipse.lsp4j.MessageActionItem;
import com.privavik.eclipse.lsp4j.MessageParams;
import com.privavik.eclipse.lsp4j.PublishDiagnosticsParams;
import com.privavik.eclipse.lsp4j.ShowMessageRequestParams;
import com.privavik.eclipse.lsp4j.TextDocumentIdentifier;
import com.privavik.eclipse.lsp4j.jsonrpc.Launcher;
import com.privavik.eclipse.lsp4j.launch.LSPLauncher;
import com.privavik.eclipse.lsp4j.services.LanguageClient;
import com.privavik.eclipse.lsp4j.services.LanguageServer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.wso2.lsp4intellij.client.languageserver.requestmanager.RequestManager;
import org.wso2.lsp4intellij.editor.EditorEventManager;

/** The language client of one session (one project): its request manager and the managers of its open editors. */
public class LanguageServerWrapper {

    private final ClSession session;
    private final RequestManager requestManager = new RequestManager(this);
    private LanguageServer server;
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

    /** The session's language server; the first call opens the session's LSP channel and waits until it is ready. */
    public synchronized LanguageServer getServer() throws IOException {
        if (server == null) {
            SessionConnectionProvider provider = new SessionConnectionProvider(session);
            provider.start();
            // Server messages, logs and telemetry are dropped here, and a message request is
            // answered with null (no action chosen, in LSP), where lsp4intellij's client shows
            // them to the user.
            LanguageClient client = new LanguageClient() {
                public void telemetryEvent(Object object) {
                }

                public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {
                    requestManager.publishDiagnostics(diagnostics);
                }

                public void showMessage(MessageParams params) {
                }

                public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
                    return CompletableFuture.completedFuture(null);
                }

                public void logMessage(MessageParams params) {
                }
            };
            // Unlike lsp4intellij's wrapper, this one sends no initialize request first.
            Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(client, provider.getInputStream(),
                    provider.getOutputStream());
            launcher.startListening();
            server = launcher.getRemoteProxy();
        }
        return server;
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
