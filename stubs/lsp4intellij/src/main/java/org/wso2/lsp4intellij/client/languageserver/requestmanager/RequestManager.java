// Small working replacement for a class of the absent lsp4intellij fork (org.wso2.lsp4intellij); compiled with the plug-in.
// The language-server traffic (and showing published diagnostics in the editors) is brought in with the
// language-features issue: until then the calls do nothing.
package org.wso2.lsp4intellij.client.languageserver.requestmanager;

import com.privavik.eclipse.lsp4j.PublishDiagnosticsParams;
import com.privavik.eclipse.lsp4j.SymbolInformation;
import com.privavik.eclipse.lsp4j.WorkspaceSymbolParams;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The requests and notifications between the language client and the session's language server. */
public class RequestManager {

    /** Diagnostics for one document. The request path comes with the language-features issue: nothing is shown yet. */
    public void publishDiagnostics(PublishDiagnosticsParams params) {
    }

    /** The workspace symbols matching the query. The request path comes with the language-features issue: none yet. */
    public CompletableFuture<List<? extends SymbolInformation>> symbol(WorkspaceSymbolParams params) {
        return CompletableFuture.completedFuture(Collections.emptyList());
    }
}
