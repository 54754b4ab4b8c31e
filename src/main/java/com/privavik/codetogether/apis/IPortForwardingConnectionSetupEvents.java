/*
 * Holds one incoming call that answers with an asynchronous Boolean. Services binds it to
 * PortForwardingConnectionSetupService.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

public interface IPortForwardingConnectionSetupEvents extends IIncomingAPI {
	
	public CompletableFuture<Boolean> allowFwdConnectionFrom(String fwd_connection_id);

}
