package com.privavik.codetogether.idetoide.ports;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.openapi.util.Disposer;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one ports container per joined session, the participant's counterpart of the host's
 * HostPortsContainerManager.
 */
public class ClPortsContainerManager {

	/**
	 * A plain map; it is only touched inside synchronized methods.
	 */
	private final Map<ClSession, ClPortsContainer> portContainers = new HashMap<ClSession, ClPortsContainer>();
	private static final ClPortsContainerManager instance = new ClPortsContainerManager();

	private ClPortsContainerManager() {
	}

	public static ClPortsContainerManager getInstance() {
		return instance;
	}

	/**
	 * First request per session creates the container and registers it for the session's state
	 * changes and disposal. A session already disposed gets a container that is not kept.
	 */
	public synchronized ClPortsContainer getFor(ClSession session) {
		ClPortsContainer portsContainer = portContainers.get(session);
		if (portsContainer == null) {
			portsContainer = new ClPortsContainer(session);
			// A disposed session would never dispose the container, so the container is returned
			// without being kept or registered.
			if (Disposer.isDisposed(session)) {
				return portsContainer;
			}
			portContainers.put(session, portsContainer);
			ClSessionManager.getInstance().addClientListener(session.uuid, portsContainer);
			// Disposing the session disposes the container, which stops its service and
			// unregisters it.
			Disposer.register(session, portsContainer);
		}
		return portsContainer;
	}

	/**
	 * Forgets the session's container if it is still the given one; the next request creates a
	 * new one.
	 */
	synchronized void unregister(ClSession session, ClPortsContainer portsContainer) {
		// The identity check keeps a late stop of an old container from removing its replacement.
		if (portContainers.get(session) == portsContainer) {
			portContainers.remove(session);
		}
		// The listener is removed either way.
		ClSessionManager.getInstance().removeClientListener(session.uuid, portsContainer);
	}
}
