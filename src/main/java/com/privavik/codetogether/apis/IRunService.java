/*
 * Receives incoming run control: it lists run configs and starts or stops one by ID. Services
 * binds it to RunService under "/services/generic".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

public interface IRunService extends IIncomingAPI {
	
	CompletableFuture<RunConfig[]> getRunConfigs();

	void start(String id);

	void stop(String id);
	
}
