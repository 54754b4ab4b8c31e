/*
 * Creates the session's process service on first request and, when the session reaches ENDED or
 * the container is disposed, stops that service and removes the container from the manager's
 * registry and listener list.
 */
package com.privavik.codetogether.idetoide.ports;

import com.privavik.codetogether.idetoide.apis.SessionState;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.ui.IClIDEClientListener;
import com.intellij.openapi.Disposable;

/**
 * The ports state of one joined session. Its process service is stopped when the session ends or
 * is disposed.
 */
public class ClPortsContainer implements IClIDEClientListener, Disposable {

	private final ClSession session;
	private ClProcessService processService;

	public ClPortsContainer(ClSession session) {
		this.session = session;
	}

	/**
	 * Synchronized so that concurrent first calls share one service instance.
	 */
	public synchronized ClProcessService getProcessService() {
		if (processService == null)
			processService = new ClProcessService(session);
		return processService;
	}

	@Override
	public void stateChanged(SessionState state) {
		if (state == SessionState.ENDED)
			stop();
	}

	@Override
	public void dispose() {
		stop();
	}

	private void stop() {
		ClProcessService toStop;
		// Only the field read is locked, so the service's stop runs outside this monitor.
		synchronized (this) {
			toStop = processService;
		}
		if (toStop != null)
			toStop.stop();
		// The manager drops its entry only while it still maps to this container.
		ClPortsContainerManager.getInstance().unregister(session, this);
	}
}
