/*
 * Base for incoming API handlers: init stores the backend connection and looks up the session
 * registered for it, so subclasses can use both fields once init has run; dispose does nothing
 * here.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;

public abstract class AbstractIncomingAPI implements IClIncomingAPI {
	protected IClBackendConnection connection;
	protected ClSession session;
	
	public void init(IClBackendConnection connection) {
		this.connection = connection;
		this.session = ClSessionManager.getInstance().getFor(connection);
	}
	
	public void dispose() {
	}
	
}
