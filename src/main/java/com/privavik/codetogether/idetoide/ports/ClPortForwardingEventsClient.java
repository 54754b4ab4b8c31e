package com.privavik.codetogether.idetoide.ports;

import com.privavik.codetogether.idetoide.apis.IClPortForwardingEventsClient;
import com.privavik.codetogether.idetoide.services.AbstractIncomingAPI;

/**
 * Receives the host's notice that its shared ports changed and has the session's process service
 * fetch them again.
 */
public class ClPortForwardingEventsClient extends AbstractIncomingAPI implements IClPortForwardingEventsClient {

	@Override
	public void sharedPortsChanged() {
		// A notice arriving before a session is set, or after dispose, is ignored.
		if (session == null)
			return;
		ClPortsContainerManager.getInstance().getFor(session).getProcessService().refresh();
	}

	@Override
	public void dispose() {
		super.dispose();
		// These are cleared after the base dispose, so a late notice finds no session.
		connection = null;
		session = null;
	}
}
