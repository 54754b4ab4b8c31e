/*
 * Exposes the session's test manager over the connection: listing tests, fetching results, and
 * starting or cancelling runs. init looks up the Session for the connection. Each call then reads
 * session.testManager and, when it is null, answers with an empty array, null or nothing instead
 * of failing. dispose clears both references, so no method should be called after it.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.ITestService;
import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestRunRequest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.test.SessionTestManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class TestService implements ITestService {
	protected IBackendConnection connection;
	private Session session;

	public TestService() {
	}

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		this.session = SessionManager.getInstance().getFor(connection);
	}

	@Override
	public CompletableFuture<Test[]> getExposedTests() {
		SessionTestManager testManager = this.session.testManager;
		if (testManager == null) {
			return CompletableFuture.completedFuture(new Test[0]);
		}

		List<Test> sourceTests = testManager.getTests();
		Test[] tests = sourceTests.toArray(new Test[0]);
		return CompletableFuture.completedFuture(tests);
	}

	@Override
	public CompletableFuture<TestResults> getLatestResults() {
		SessionTestManager testManager = this.session.testManager;
		if (testManager == null) {
			return CompletableFuture.completedFuture(null);
		}

		// Only the last entry of the results array is returned, and an empty array yields null, as
		// does a missing manager.
		TestResults testResults[] = testManager.getTestResults();
		if (testResults.length == 0) {
			return CompletableFuture.completedFuture(null);
		}

		return CompletableFuture.completedFuture(testResults[testResults.length - 1]);

	}

	@Override
	public CompletableFuture<Void> runTests(TestRunRequest request) {
		SessionTestManager testManager = this.session.testManager;
		if (testManager == null) {
			return CompletableFuture.completedFuture(null);
		}

		// A request with no test IDs, whether null or empty, counts as nothing to run and
		// completes without reaching the manager.
		if (request.testIDs == null || request.testIDs.length == 0) {
			return CompletableFuture.completedFuture(null);
		}

		return this.session.testManager.runTest(request);
	}

	@Override
	public void cancelTestsRun(String executionId) {
		SessionTestManager testManager = this.session.testManager;
		if (testManager == null) {
			return;
		}

		// The run to stop is identified by the executionId supplied by the caller.
		testManager.stopTest(executionId);
	}

	@Override
	public CompletableFuture<String[]> getLaunchTestIDs() {
		SessionTestManager testManager = this.session.testManager;
		if (testManager == null) {
			return CompletableFuture.completedFuture(new String[0]);
		}

		// Returns the manager's own future, which completes whenever the manager supplies the IDs.
		return testManager.getLaunchTestIDs();
	}

	@Override
	public void dispose() {
		this.session = null;
		this.connection = null;
	}
}
