/*
 * Gathers results for one test run's suites and sends them once both conditions hold: the process
 * has finished, and the monitor maps every added suite to a test handler. testsDiscovered and
 * processFinished each check this under the suites lock and set resultsSent there, so sendResults
 * runs at most once. sendResults builds an entry per related test and fills outcomes from the
 * finished proxies. It then reports queued tests, started tests and results to the monitor, and
 * dispose hands the caller's execution id to the callback.
 */
package com.privavik.codetogether.test;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResult;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestsDiscovered;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.RandomString;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.Filter;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

public class PendingRunTestHandler implements TestsMonitor.ITestsDiscoveredListener {

    private static final Filter NOT_IGNORED = new Filter() {
        @Override
        public boolean shouldAccept(AbstractTestProxy test) {
            return !test.isIgnored();
        }
    };

    private final Session session;

    private final TestsMonitor monitor;

    private final Set<SMTestProxy> suites = new HashSet<>();

    private final Project project;

    private final GlobalSearchScope searchScope;

    private final TestResults results = new TestResults();

    /**
     * Set to the suite count only when every suite resolves; a suite added afterwards breaks the
     * match until a later discovery resolves it too.
     */
    int availableSuites = 0;

    boolean processFinished = false;

    private boolean resultsSent = false;

    private Consumer<String> callback;

    private String executionId;

    public PendingRunTestHandler(TestsMonitor monitor, Session session, GlobalSearchScope searchScope) {
        this.monitor = monitor;
        this.project = session.project;
        this.session = session;
        this.searchScope = searchScope;

        results.results = new ArrayList<>();
        // A random six-character id used for all monitor reports, separate from the id given to
        // processFinished, which only goes back through the callback.
        results.executionId = new RandomString(6).nextString();

        if (monitor != null) {
            monitor.addListener(this);
        }
    }

    public void addSuite(SMTestProxy suite) {
        synchronized (suites) {
            suites.add(suite);
        }
    }

    @Override
    public void testsDiscovered(TestsDiscovered discovered) {
        synchronized (suites) {
            // With no suites there is nothing to check; a run with no suites is completed by
            // processFinished instead, where 0 available equals 0 suites.
            if (monitor == null || suites.isEmpty()) {
                return;
            }

            boolean allAvailable = true;
            for (SMTestProxy suite : suites) {
                TestsMonitor.TestHandler testHandler = monitor.getTestForProxy(suite, searchScope);
                if (testHandler == null) {
                    allAvailable = false;
                    break;
                }
            }

            if (allAvailable) {
                availableSuites = suites.size();
            }

            // Example: two suites both resolve, so availableSuites becomes 2; if processFinished
            // already ran, results go out now, otherwise processFinished sends them.
            if (!resultsSent && processFinished && availableSuites == suites.size()) {
                // the process is finished and all suites were added... finish the results
                resultsSent = true;
                sendResults();
            }
        }
    }

    public void processFinished(Consumer<String> callback, String executionId) {
        this.callback = callback;
        this.executionId = executionId;

        processFinished = true;
        boolean sendResults = false;
        synchronized (suites) {
            if (!resultsSent && availableSuites == suites.size()) {
                resultsSent = true;
                sendResults = true;
            }
        }
        if (sendResults) {
            // Called outside the lock; sendResults takes the lock itself while building entries.
            sendResults();
        }
    }

    private void sendResults() {
        // we now should be confident that all tests matching the test suites are available
        Set<TestsMonitor.TestHandler> handlers = new HashSet<>();
        synchronized (suites) {
            for (SMTestProxy nextSuite : suites) {
                TestsMonitor.TestHandler testHandler = monitor.getTestForProxy(nextSuite, searchScope);
                if (testHandler != null) {
                    handlers.add(testHandler);

                    TestResults results = new TestResults();
                    buildTestResults(testHandler.test, results, this.results.executionId, monitor.getRootSearcher(),
                            monitor);
                    this.results.results.addAll(results.results);
                }
            }
        }

        // now collect results
        processFinish();

        // fire test results
        this.results.stillRunning = false;

        // stillRunning is already false and outcomes are filled. The monitor learns the queued
        // test ids first, then a start for each handler, then the full results. A failure in this
        // block is only logged, and dispose still runs.
        try {
            Set<String> queuedTests = new HashSet<>();
            for (TestsMonitor.TestHandler nextTest : handlers) {
                queuedTests.add(nextTest.test.id);
            }
            monitor.sendQueuedTests(this.results.executionId, queuedTests);

            for (TestsMonitor.TestHandler next : handlers) {
                monitor.testStarted(this.results, next, null);
            }

            monitor.sendResults(this.results);
        } catch (Exception e) {
            CodeTogetherCore.log(e);
        }

        dispose();
    }

    private void processFinish() {
        for (SMTestProxy suite : suites) {
            // Only direct, non-ignored children are matched. A child is skipped unless it resolves
            // to a handler and an entry with its test id already exists.
            List children = suite.getChildren(NOT_IGNORED);
            for (Object nextChild : children) {
                if (!(nextChild instanceof SMTestProxy)) {
                    continue;
                }
                SMTestProxy next = (SMTestProxy) nextChild;
                TestsMonitor.TestHandler exposedTest = monitor.getTestForProxy(next, searchScope);
                if (exposedTest == null) {
                    continue;
                }
                TestResult result = results.results.stream().filter(nextResult -> {
                    return nextResult.testId.equals(exposedTest.test.id);
                }).findAny().orElse(null);
                if (result == null) {
                    continue;
                }
                // findAny yields a single matching entry, and only that entry receives the outcome
                // extracted from the proxy.
                result.testId = exposedTest.test.id;
                SessionTestManager.extractTestResult(next, result);
            }
        }
    }

    public void dispose() {
        if (monitor != null) {
            monitor.removeListener(this);
        }

        if (callback != null && executionId != null) {
            callback.accept(executionId);
        }
    }

    private void buildTestResults(Test resultsRoot, TestResults results, String invocationId,
            TreeGraphSearch rootSearcher, TestsMonitor monitor) {
        results.executionId = invocationId;
        results.stillRunning = true;
        results.results = new ArrayList<>();

        // Ancestors on the path from the root searcher to the suite test get entries, skipping the
        // suite test itself, followed by the tests the subtree search returns. Each entry holds
        // only a test id until processFinish fills it.
        for (Test nextTest : rootSearcher.pathTo(resultsRoot)) {
            if (nextTest.id.equals(resultsRoot.id)) {
                continue;
            }
            TestResult result = new TestResult();
            result.testId = nextTest.id;
            results.results.add(result);
        }

        TreeGraphSearch searcher = new TreeGraphSearch(monitor.getTestTreeGraph(), resultsRoot);

        for (Test nextTest : searcher.getTests()) {
            TestResult result = new TestResult();
            result.testId = nextTest.id;
            results.results.add(result);
        }
    }
}
