/*
 * Sends outbound run notifications: config added, changed or removed, then per-run started,
 * bindConsole and ended, each keyed by string IDs. Served at "/services/generic".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.comms.IOutboundAPI;

public interface IRunEventService extends IOutboundAPI {

	void configAdded(RunConfig config);

	void configChanged(RunConfig config);

	void configRemoved(String id);

	void started(String id, String configId);

	void bindConsole(String id, String consoleID);

	void ended(String id);
}
