package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.idetoide.apis.IClBackendConnection;

/**
 * Defines the initialization and cleanup lifecycle for incoming API
 * implementations.
 */
public interface IClIncomingAPI {

	/**
	 * Called by the connector when the backend is connected (initial connection or
	 * a successful reconnection)
	 */
	void init(IClBackendConnection connection);

	/**
	 * Called by the connector when the backend is dropped and the API is being
	 * removed (unregistered)
	 */
	void dispose();
}
