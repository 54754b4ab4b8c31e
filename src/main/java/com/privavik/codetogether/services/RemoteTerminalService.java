/*
 * Exposes the host project's terminals to a backend connection by delegating each call to that
 * project's terminal manager. init must run first, because each method reads the session it
 * resolves. Only terminals flagged as shared are listed.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IRemoteTerminalService;
import com.privavik.codetogether.apis.structs.TerminalContext;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.terminal.HostTerminalManagerHelper;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

public class RemoteTerminalService implements IRemoteTerminalService {

	private Session session;

	@Override
	public TerminalContext[] getTerminalContexts() {
		// The manager is looked up afresh on every call. Terminals not flagged shared are filtered
		// out, so they never reach the connection.
		return Arrays
				.stream(HostTerminalManagerHelper.getTerminalManager(session.project).getTerminalContexts())
				.filter(terminalContext -> terminalContext.shared)
				.toArray(TerminalContext[]::new);
	}

	@Override
	public CompletableFuture<Boolean> requestReadWrite(String terminalId, String participant) {
		return HostTerminalManagerHelper.getTerminalManager(session.project).requestReadWrite(terminalId, participant);
	}

	@Override
	public void sendData(String sessionTeamKey, String terminalId, String data) {
		// Input from a participant is forwarded unchanged, together with the session team key and
		// the terminal id.
		HostTerminalManagerHelper.getTerminalManager(session.project).onData(sessionTeamKey, terminalId, data);
	}

	@Override
	public void init(IBackendConnection connection) {
		this.session = SessionManager.getInstance().getFor(connection);
	}

	@Override
	public void dispose() {
	}
}
