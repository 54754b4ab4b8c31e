/*
 * Receives incoming test control: it lists exposed tests, the latest results and the launch test
 * IDs as futures, runs a TestRunRequest, and cancels a run by launchID with no returned future.
 * Services binds it to TestService at "/services/generic".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestRunRequest;
import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

public interface ITestService extends IIncomingAPI {

	CompletableFuture<Test[]> getExposedTests();

	CompletableFuture<TestResults> getLatestResults();

	CompletableFuture<Void> runTests(TestRunRequest tests);

	void cancelTestsRun(String launchID);

	CompletableFuture<String[]> getLaunchTestIDs();

}
