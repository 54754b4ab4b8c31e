/*
 * Answers recently-modified queries by reading the edit history of the connection's presence
 * service. init must run first so that the connection is available.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.ISessionStateService;
import com.privavik.codetogether.apis.structs.EditLocation;
import com.privavik.codetogether.apis.structs.RecentlyModifiedResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SessionStateService implements ISessionStateService {
	private IBackendConnection connection;

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
	}

	@Override
	public void dispose() {
	}

	@Override
	public CompletableFuture<RecentlyModifiedResponse> getRecentlyModified() {
		// completes once the presence service is available and has given its edit history
		CompletableFuture<RecentlyModifiedResponse> future = new CompletableFuture<>();
		// Completes only after the presence service has been obtained. If obtaining it fails, the
		// error is passed on to the returned future instead of leaving it pending.
		this.connection.getService(IPresenceService.class).thenAccept(service -> {
			List<EditLocation> history = service.getEditHistory();
			RecentlyModifiedResponse response = new RecentlyModifiedResponse();
			// The array keeps the order of the presence service's history list.
			response.modifiedFiles = history.toArray(new EditLocation[history.size()]);
			future.complete(response);
		}).exceptionally(ex -> {
			future.completeExceptionally(ex);
			return null;
		});
		return future;
	}

}
