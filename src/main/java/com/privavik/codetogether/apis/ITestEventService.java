/*
 * Sends outbound test notifications: discovery and results carry structs, while the started,
 * queued, console and rejected events are keyed by a launchID. Served at "/services/generic".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestsDiscovered;
import com.privavik.codetogether.comms.IOutboundAPI;

public interface ITestEventService extends IOutboundAPI {

	void testsDiscovered(TestsDiscovered tests);

	void testsResults(TestResults results);

	void testsStarted(String launchID, String[] tests);

	void testsQueued(String launchID, String[] tests);

	void testsConsole(String launchID, String consoleID);
	
	void testsRunRejected(String launchID);
}
