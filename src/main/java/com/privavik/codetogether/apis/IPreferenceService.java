package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.TabFormat;
import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

/**
 * This set of APIs allows the client to override
 * values used on the host by default, where the client
 * wants its local values to apply.
 * 
 * e.g. tab size: host may want an indent of 2 spaces
 * but a client may want 4 spaces as its default.
 */
public interface IPreferenceService extends IIncomingAPI {

	/**
	 * request the client to return the tab format
	 */
	public CompletableFuture<TabFormat> getTabFormat();
	
}
