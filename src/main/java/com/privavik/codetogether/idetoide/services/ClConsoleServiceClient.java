/*
 * Receives console events for a session and forwards each one unchanged to the session's console
 * manager. init looks up the session for the connection and, once the remote console service
 * becomes available, connects the manager to it; dispose disposes the manager.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClConsoleService;
import com.privavik.codetogether.idetoide.apis.IClConsoleServiceClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;

public class ClConsoleServiceClient implements IClConsoleServiceClient {
	private ClSession session;
	
	public void init(IClBackendConnection connection) {
		// init must run before any other method, because every callback and dispose dereference
		// session.
		this.session = ClSessionManager.getInstance().getFor(connection);
		
		this.session.clientService.getService(IClConsoleService.class)
			.thenAccept(consoleService -> session.consoleManager.connect(consoleService, session));
	}
	
	public void dispose() {
		session.consoleManager.dispose();
	}
	
	@Override
	public void consoleOutputReceived(String id, String encryptedOutput) {
		session.consoleManager.consoleOutputReceived(id, encryptedOutput);	
	}
	@Override
	public void consoleCleared(String consoleId) {
		session.consoleManager.consoleCleared(consoleId);	
	}
	@Override
	public void consoleCreated(String id, String encryptedTitle) {
		session.consoleManager.consoleCreated(id, encryptedTitle);
	}
	@Override
	public void consoleTerminated(String consoleId) {
		session.consoleManager.consoleTerminated(consoleId);
	}
	@Override
	public void consoleClosed(String id) {
		session.consoleManager.consoleClosed(id);
	}
}
