/*
 * Outbound editing calls on a file URI, namely save, close, close with revert, format and patch
 * between two revisions, each completing through a future; patch returns a content change result.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.RevisionId;
import com.privavik.codetogether.apis.structs.TextDocumentContentChangeResult;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClEditingService extends IClOutboundAPI {
	CompletableFuture<Void> save(String uri);

	CompletableFuture<Void> close(String uri, String participantId);

	CompletableFuture<Void> closeAndRevert(String uri, String participantId);
	
	CompletableFuture<Void> format(String uri);
	
	CompletableFuture<TextDocumentContentChangeResult> patch(String uri, RevisionId revisionFrom,
			RevisionId revisionTo, String patch, String originatorId);
}
