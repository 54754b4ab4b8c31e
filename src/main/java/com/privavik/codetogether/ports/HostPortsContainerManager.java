/*
 * Singleton registry that maps each session to its HostPortsContainer. getFor creates a container
 * on first request and registers it for client state changes and for the project's closing.
 * projectClosed stops the service of the matching container. unregister, called from the process
 * service's stop(), removes the session's entry and both listener registrations.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HostPortsContainerManager implements ProjectManagerListener {

	/**
	 * The HashMap is keyed by Session, so lookups depend on Session's equals and hashCode.
	 */
	Map<Session, HostPortsContainer> portContainers = new HashMap<Session, HostPortsContainer>();
	private static HostPortsContainerManager instance = new HostPortsContainerManager();
	
	private HostPortsContainerManager() {}
	
	public static HostPortsContainerManager getInstance() {
		return instance;
	}
	
	/**
	 * The first call for a session creates its container and registers the listeners; later calls
	 * return the same container.
	 */
	public synchronized HostPortsContainer getFor(Session session) {		
		HostPortsContainer portsContainer = portContainers.get(session);
		if (portsContainer == null) {
			portsContainer = new HostPortsContainer(session); 
			SessionManager.getInstance().addClientListener(portsContainer);
			ProjectManager.getInstance().addProjectManagerListener(session.project, this);
			portContainers.put(session, portsContainer);
		}
		
		return portsContainer;
	}

	@Override
	public void projectClosed(@NotNull Project project) {
		// containers are keyed by session, so find the one belonging to this project
		HostPortsContainer portsContainer = null;
		for (Map.Entry<Session, HostPortsContainer> entry : portContainers.entrySet()) {
			// Takes the first container whose session belongs to the closed project.
			if (project.equals(entry.getKey().project)) {
				portsContainer = entry.getValue();
				break;
			}
		}
		if (portsContainer != null) {
			portsContainer.getProcessService().stop();
			SessionManager.getInstance().removeClientListener(portsContainer);
		}
	}

	/**
	 * Removes the map entry and the project listener even when no container was registered.
	 */
	public void unregister(Session session) {		
		HostPortsContainer portsContainer = portContainers.get(session);
		if (portsContainer != null) {
			SessionManager.getInstance().removeClientListener(portsContainer);
		}
		portContainers.remove(session);
		ProjectManager.getInstance().removeProjectManagerListener(session.project, this);
	}
}
