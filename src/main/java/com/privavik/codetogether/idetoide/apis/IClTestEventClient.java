/*
 * Receives test events: discovery and results arrive as structs, and run progress is keyed by a
 * runId string, with started and queued carrying arrays of test ids.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestsDiscovered;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;

/**
 * This is the client for test events.
 *
 */
public interface IClTestEventClient extends IClIncomingAPI {

	public void testsDiscovered(TestsDiscovered tests);

	public void testsResults(TestResults results);

	public void testsStarted(String runId, String[] testIDs);

	public void testsQueued(String runId, String[] testIDs);

	public void testsConsole(String runId, String consoleId);

	public void testsRunRejected(String runId);
}
