// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// Showing published diagnostics in the editors is not brought in: the host sends its markers on marker_events.
package org.wso2.lsp4intellij.client.languageserver.requestmanager;

import com.privavik.eclipse.lsp4j.PublishDiagnosticsParams;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.wso2.lsp4intellij.client.languageserver.wrapper.LanguageServerWrapper;

/** The requests and notifications between the language client and the session's language server. */
public class RequestManager {

    private final LanguageServerWrapper wrapper;

    public RequestManager(LanguageServerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** Diagnostics for one document: not shown (see the top). */
    public void publishDiagnostics(PublishDiagnosticsParams params) {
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
