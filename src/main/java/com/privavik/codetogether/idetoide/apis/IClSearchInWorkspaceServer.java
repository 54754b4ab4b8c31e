/*
 * search completes with an Integer, and cancel, like the client's onResult and onDone, takes an
 * int requestId of the same type.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.SearchInWorkspaceOptions;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClSearchInWorkspaceServer extends IClOutboundAPI {

	public CompletableFuture<Integer> search( String query, String[] path, SearchInWorkspaceOptions options );
	
	public void cancel( int requestId );
}
