/*
 * Offers a single query, getRecentlyModified, which returns a CompletableFuture of
 * RecentlyModifiedResponse, so callers attach continuations.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.RecentlyModifiedResponse;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClSessionStateService extends IClOutboundAPI {

	public CompletableFuture<RecentlyModifiedResponse> getRecentlyModified();
}
