package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Run service that allows to list existing run configurations and to start
 * and stop their runs.
 * 
 *
 */
public interface IClRunService extends IClOutboundAPI {

	public CompletableFuture<RunConfig[]> getRunConfigs();
	
	/**
	 * Takes a config id, while stop takes the run id reported by started.
	 */
	public void start( String configId );
	
	public void stop( String runId );
}
