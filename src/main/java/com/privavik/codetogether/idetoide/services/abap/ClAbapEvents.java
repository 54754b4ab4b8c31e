/*
 * Receives backend notifications that a file's activatable state changed and forwards them to the
 * connection's activation tracker, which caches the value and refreshes the toolbar. init must run
 * before any event arrives.
 */
package com.privavik.codetogether.idetoide.services.abap;

import com.privavik.codetogether.idetoide.apis.IClAbapEvents;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;

public class ClAbapEvents implements IClAbapEvents {

	private IClBackendConnection connection;

	@Override
	public void init(IClBackendConnection connection) {
		this.connection = connection;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void fileActivateableChanged(String uri, boolean canActivate) {
		connection.getActivationTracker().fileActivateableChange(uri, canActivate);
	}

}
