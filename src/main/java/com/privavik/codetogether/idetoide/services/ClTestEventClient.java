/*
 * Receives test events from the host and forwards each one unchanged to the session's test
 * manager. init must run first: it looks up the session for the connection and asks for the host's
 * test service, connecting the test manager to it when that service becomes available.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestsDiscovered;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClTestEventClient;
import com.privavik.codetogether.idetoide.apis.IClTestService;
import com.privavik.codetogether.idetoide.comms.IClDirectIncomingAPI;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;

public class ClTestEventClient implements IClDirectIncomingAPI, IClTestEventClient {

	/**
	 * Null until init runs, and every event method dereferences it.
	 */
	protected ClSession session;

	@Override
	public void testsDiscovered( TestsDiscovered discovered) {
		session.testManager.testsDiscovered(discovered);

	}

	@Override
	public void testsResults(TestResults results) {
		session.testManager.testsResults(results);
	}

	@Override
	public void testsStarted(String executionId, String[] testIds) {
		session.testManager.testsStarted(executionId, testIds);
	}

	@Override
	public void testsQueued(String executionId, String[] testIds) {
		session.testManager.testsQueued(executionId, testIds);
	}

	@Override
	public void testsConsole(String executionId, String consoleId) {
		session.testManager.testsConsole(executionId, consoleId);
	}

	@Override
	public void testsRunRejected(String executionId) {
		session.testManager.testsRunRejected(executionId);
	}

	@Override
	public void init(IClBackendConnection connection) {
		this.session = ClSessionManager.getInstance().getFor(connection);
		// The test manager is connected only when the service future completes, which can happen
		// after init returns.
		this.session.clientService.getService(IClTestService.class)
			.thenAccept( (s) -> session.testManager.connect( s, session.project) );
	}

	@Override
	public void dispose() {
	}
}
