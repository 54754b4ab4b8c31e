/*
 * Outbound calls that ask whether a file URI can be activated and then request its activation,
 * both answered through futures.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClAbapService extends IClOutboundAPI {
	enum ActivateResult {
		ACTIVATE_TRIGGERED, NOT_AVAILABLE, NOT_AUTHORIZED
	}
	
	CompletableFuture<Boolean> canActivate(String uri);
	
	CompletableFuture<ActivateResult> activateFile(String uri);
}
