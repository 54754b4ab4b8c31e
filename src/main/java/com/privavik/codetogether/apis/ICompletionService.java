/*
 * Incoming API for code completion. It asks for an evaluation before a completion is inserted at a
 * uri and position, in two call forms, and is told after insertion. It can also hide the
 * completion popup for a path.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.CompletionAboutToBeInsertedParams;
import com.privavik.codetogether.apis.structs.CompletionEvaluation;
import com.privavik.codetogether.apis.structs.CompletionInsertedParams;
import com.privavik.codetogether.comms.IDirectIncomingAPI;
import com.privavik.eclipse.lsp4j.Position;

import java.util.concurrent.CompletableFuture;

public interface ICompletionService extends IDirectIncomingAPI {

    CompletableFuture<CompletionEvaluation> completionAboutToBeInserted(String uri, Position position, String id);

    /**
     * This variant takes one parameter object instead of separate uri, position and id
     * arguments.
     */
    CompletableFuture<CompletionEvaluation> completionAboutToBeInsertedV2(CompletionAboutToBeInsertedParams params);

    /**
     * Returns nothing, so the caller does not wait for the notification to be handled.
     */
    void completionInserted(CompletionInsertedParams params);
    
    void hideCompletionPopup(String path);
}
