package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.ICompletionService;
import com.privavik.codetogether.apis.IEditingService;
import com.privavik.codetogether.apis.ILanguageServerService;
import com.privavik.codetogether.apis.structs.CompletionAboutToBeInsertedParams;
import com.privavik.codetogether.apis.structs.CompletionEvaluation;
import com.privavik.codetogether.apis.structs.CompletionInsertedParams;
import com.privavik.eclipse.lsp4j.Position;

import java.util.concurrent.CompletableFuture;

/**
 * Completion callbacks from participants: an item about to be inserted asks for the edits it
 * makes, and the end of a lookup closes the popup opened for it. The work is done by the
 * language server service of the same connection.
 */
public class CompletionService implements ICompletionService {

	private IBackendConnection connection;

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
	}

	@Override
	public void dispose() {
		connection = null;
	}

	@Override
	public CompletableFuture<CompletionEvaluation> completionAboutToBeInserted(String uri, Position position, String id) {
		// Legacy form: the document's URI, the position and the item's id.
		return languageServer().thenCompose(server -> server.completionAboutToBeInserted(uri, position, id));
	}

	@Override
	public CompletableFuture<CompletionEvaluation> completionAboutToBeInsertedV2(CompletionAboutToBeInsertedParams params) {
		// The URI comes from textDocument when it is set, and from the flat uri field otherwise.
		String uri = params.getTextDocument() != null ? params.getTextDocument().getUri() : params.getUri();
		if (params.getPositionContext() == null) {
			// With no position context, the position is used exactly as the participant sent it.
			return languageServer().thenCompose(server -> server.completionAboutToBeInserted(uri, params.getPosition(), params.getId()));
		}

		// The participant's position may be stale: the context around it moves the position onto
		// the host's live document first (it is left as sent when the context cannot be found).
		return connection.getService(IEditingService.class)
				.thenAccept(editing -> editing.resolvePositionContext(params))
				.thenCompose(resolved -> languageServer())
				.thenCompose(server -> server.completionAboutToBeInserted(uri, params.getPosition(), params.getId()));
	}

	@Override
	public void completionInserted(CompletionInsertedParams params) {
		// The item is in, so the lookup is over: the popup opened for it is closed.
		if (params != null && params.getTextDocument() != null) {
			hideCompletionPopup(params.getTextDocument().getUri());
		}
	}

	@Override
	public void hideCompletionPopup(String path) {
		languageServer().thenAccept(server -> server.hideCompletionPopup(path));
	}

	private CompletableFuture<LanguageServerService> languageServer() {
		// The field is read once, so a dispose that runs between the check and the use cannot null
		// it.
		IBackendConnection current = connection;
		if (current == null) {
			// After dispose, callers get a failed future rather than a NullPointerException.
			CompletableFuture<LanguageServerService> disposed = new CompletableFuture<>();
			disposed.completeExceptionally(new IllegalStateException("The completion service has been disposed"));
			return disposed;
		}
		// If the registered service is a different ILanguageServerService implementation, the cast
		// fails and the returned future completes with a ClassCastException.
		return current.getService(ILanguageServerService.class).thenApply(service -> (LanguageServerService) service);
	}
}
