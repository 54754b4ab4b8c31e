/*
 * The test queries return CompletableFutures, while runTests and cancelTestsRun return void;
 * cancelling takes a runId string, the same key that IClTestEventClient's run callbacks carry.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestRunRequest;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

public interface IClTestService extends IClOutboundAPI {
	
	public CompletableFuture<Test[]> getExposedTests();
	
	public CompletableFuture<String[]> getLaunchTestIDs();
	
	public CompletableFuture<TestResults> getLatestResults();

	public void runTests(TestRunRequest request);

	public void cancelTestsRun(String runId);
}
