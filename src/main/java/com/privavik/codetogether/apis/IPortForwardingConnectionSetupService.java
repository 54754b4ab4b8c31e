/*
 * Holds one outbound call that yields a forwarding connection ID asynchronously, served at
 * "/services/port_forwarding_connection".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IPortForwardingConnectionSetupService extends IOutboundAPI {

	public CompletableFuture<String> getFwdConnectionID();
	
}
