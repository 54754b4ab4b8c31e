/*
 * Looks up a port given as a String, not a number, and returns a String through a
 * CompletableFuture.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClPortForwardingConnectionSetupService extends IClOutboundAPI {

	CompletableFuture<String> getFwdConnectionID( String port );

}
