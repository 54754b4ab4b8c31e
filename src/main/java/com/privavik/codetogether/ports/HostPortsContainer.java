/*
 * Owns the port process service for one session and starts or stops it as the IDE client connects
 * or disconnects. getProcessService creates the service lazily. stateChanged starts it on connect,
 * and on disconnect it stops the service and discards it.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.ui.IDEClientService;
import com.privavik.codetogether.ui.IIDEClientListener;
import com.intellij.openapi.project.Project;

public class HostPortsContainer implements IIDEClientListener {

	private final Session session;
	private IProcessService processService;
	private IDEClientService clientService;
	
	public HostPortsContainer(Session session){
		this.session = session;
		clientService = session.clientService;
	}	
	
	public synchronized IProcessService getProcessService() {
		if (processService == null)
			processService = ProcessServiceFactory.getInstance().getNewProcessService();
		return processService;
	}
	
	@Override
	public Project getFor() {		
		return session.project;
	}	

	@Override
	public synchronized void stateChanged(boolean connected) {			
		// After a disconnect clientService is nulled, so this container ignores all later state
		// changes and never restarts.
		if(clientService == null)
			return;
		if (processService != null && clientService.getStatus() == IDEClientService.IDEClientStatus.disconnected) {
			clientService = null;
			getProcessService().stop();
			processService = null;
		} else if (processService == null && clientService.getStatus() == IDEClientService.IDEClientStatus.connected) {
			getProcessService().start(clientService.getConnection());
		}
	}
}
