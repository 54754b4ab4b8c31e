/*
 * Answers an incoming query with a RecentlyModifiedResponse. Services binds it to
 * SessionStateService and serves it at "/services/generic".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.RecentlyModifiedResponse;
import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

public interface ISessionStateService extends IIncomingAPI {

	CompletableFuture<RecentlyModifiedResponse> getRecentlyModified();
	
}
