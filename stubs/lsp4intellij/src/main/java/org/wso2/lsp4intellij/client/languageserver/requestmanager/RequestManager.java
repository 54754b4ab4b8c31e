// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
package org.wso2.lsp4intellij.client.languageserver.requestmanager;

import com.intellij.openapi.application.ApplicationManager;
import com.privavik.eclipse.lsp4j.PublishDiagnosticsParams;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

/** The requests and notifications between the language client and the session's language server. */
public class RequestManager {

    private final LanguageServerWrapper wrapper;

    public RequestManager(LanguageServerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** Diagnostics for one document (the host's markers): shown in its open editor. */
    public void publishDiagnostics(PublishDiagnosticsParams params) {
        EditorEventManager manager = EditorEventManagerBase.forUri(params.getUri());
        if (manager != null) {
            ApplicationManager.getApplication().invokeLater(() -> manager.diagnostics(params.getDiagnostics()));
        }
    }

    /** The workspace symbols matching the query, from the session's language server. */
    public CompletableFuture<List<? extends SymbolInformation>> symbol(WorkspaceSymbolParams params) {
        try {
            return wrapper.getServer().getWorkspaceService().symbol(params);
        } catch (java.io.IOException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
