package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.idetoide.comms.IClDirectIncomingAPI;

/**
 * This is the client for run events.
 *
 */
public interface IClRunEventClient extends IClDirectIncomingAPI {

	/**
	 * Run configurations are keyed by id; configRemoved takes just that id.
	 */
	void configAdded( RunConfig config );
	
	void configChanged( RunConfig config );
	
	void configRemoved( String id );
	
	/**
	 * A run id is created for each start of a config; later events refer to the run id.
	 */
	void started( String runId, String configId );
	
	/**
	 * The run is bound to the console with the given id.
	 */
	void bindConsole( String runId, String consoleId );
	
	void ended( String runId );
}
