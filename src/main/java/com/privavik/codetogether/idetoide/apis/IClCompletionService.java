/*
 * Outbound completion calls: the remote side evaluates a completion before insertion, through a
 * params object or the older uri, position and data form, and is then told that it was inserted.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.CompletionAboutToBeInsertedParams;
import com.privavik.codetogether.apis.structs.CompletionEvaluation;
import com.privavik.codetogether.apis.structs.CompletionInsertedParams;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;
import com.privavik.eclipse.lsp4j.Position;

import java.util.concurrent.CompletableFuture;

public interface IClCompletionService extends IClOutboundAPI {

	// newest
	CompletableFuture<CompletionEvaluation> completionAboutToBeInsertedV2(
			CompletionAboutToBeInsertedParams params);

	// legacy
	CompletableFuture<CompletionEvaluation> completionAboutToBeInserted(
			String uri, Position position, String data);

	/**
	 * Returns nothing, unlike the evaluation calls above, which answer through futures.
	 */
	void completionInserted(CompletionInsertedParams data);

	// optional
	default void hideCompletionPopup(String fileURI) {
		// make this method optional
	}

}
