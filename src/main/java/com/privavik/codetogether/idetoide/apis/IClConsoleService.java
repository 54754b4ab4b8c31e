/*
 * Outbound call that asks for the console context, which arrives as a string through a future.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClConsoleService extends IClOutboundAPI {
	
	CompletableFuture<String> getConsolesContext();
	
}
