/*
 * Incoming API that receives the backend connection through init and has a dispose call.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.apis.IBackendConnection;

public interface IIncomingAPI {

	public void init(IBackendConnection backend);

	public void dispose();
}
