/*
 * Handles document formatting requests by asking the client-side IEditingService to format the
 * document's URI inside a write task. The service is obtained asynchronously, and the request is
 * answered with null in place of a list of text edits.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IEditingService;
import com.privavik.codetogether.session.Session;
import com.privavik.eclipse.lsp4j.DocumentFormattingParams;
import com.privavik.eclipse.lsp4j.TextEdit;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class FormatDocumentHandler extends AbstractHandler {

    public FormatDocumentHandler(Session session) {
        super(session);
    }

    public void formatting(DocumentFormattingParams params, CompletableFuture<List<? extends TextEdit>> result) {
        this.runWriteTask(() -> {
            LanguageContext context = createContext(params.getTextDocument());
            if (context.isValid()) {
                // If obtaining the service fails, the exceptionally branch still completes the
                // result with null so the request gets an answer. An invalid context leaves
                // completion to runWriteTask.
                this.session.clientService.getService(IEditingService.class).thenAccept(s -> {
                   
                    String uri = params.getTextDocument().getUri();
                    try {
                        s.format(uri);
                    } catch (FileNotFoundException e) {
                        CodeTogetherCore.log(e);
                    }
                    
                    result.complete(null);
                }).exceptionally(e -> {
                   result.complete(null);
                   return null;
                });
            }

        }, result);
    }
}
