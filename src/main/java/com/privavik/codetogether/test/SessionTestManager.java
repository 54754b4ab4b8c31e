/*
 * Connects a collaborative coding session to the IDE's test runner, so that remote requests can
 * launch tests and local test runs are reported back as queued tests, start events and results.
 * Remote launches go through runTest and the TestsMonitor, and the IDE's execution and SMTRunner
 * events arrive through subscriptions set up in the constructor. Each launch is tracked as a
 * TestRun, found by its process handler or execution id, in the shared runningTests set.
 * Parametrized children are added as synthetic tests in parametrizedTests. Gradle consoles bypass
 * the SMTRunner listeners and are handled through a results-viewer listener instead.
 * setTestMonitor must be called before any process starts, because every handler dereferences the
 * monitor.
 */
package com.privavik.codetogether.test;

import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestMessage;
import com.privavik.codetogether.apis.structs.TestResult;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestRunRequest;
import com.privavik.codetogether.apis.structs.TestsDiscovered;
import com.privavik.codetogether.comms.MessageEvent;
import com.privavik.codetogether.idetoide.comms.IConsoleService;
import com.privavik.codetogether.services.ConsoleService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.test.helper.AbstractTestHelper;
import com.privavik.codetogether.test.helper.KotlinTestHelper;
import com.privavik.codetogether.test.helper.PhpTestHelper;
import com.privavik.codetogether.test.helper.PythonTestHelper;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.RunType;
import com.intellij.build.BuildView;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Location;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.states.TestStateInfo;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.sm.runner.ui.SMTestRunnerResultsForm;
import com.intellij.execution.testframework.sm.runner.ui.TestResultsViewer;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Producer;
import com.intellij.util.containers.ContainerUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances hold per-session test state and must stay alive while the session's subscriptions
 * deliver events.
 */
public class SessionTestManager {

    private final Session session;
    /**
     * Set by setTestMonitor; runTest and getTests return early while it is null, but the event
     * handlers assume it is set.
     */
    private TestsMonitor monitor;
    /**
     * Totals of finished runs, added by handleProcessTerminated and copied out by getTestResults.
     */
    private final Set<TestResults> results;
    /**
     * Every live TestRun, looked up by process handler or execution id; reads and removals lock on
     * this set.
     */
    private final Set<TestRun> runningTests;
    /**
     * Language-specific helpers consulted for result handling, console printing and extracting
     * tests from a command line.
     */
    private final Set<AbstractTestHelper> testHelpers;
    /**
     * Maps a parent test id to its synthetic parametrized children; getTests merges these into the
     * exposed test list.
     */
    private final Map<String, Set<TestsMonitor.TestHandler>> parametrizedTests;
    /**
     * Shared by every DeferredTask this class schedules, so the delayed launches and lookups run
     * on one timer.
     */
    private final Timer localTimer;

    public SessionTestManager(final Session session) {
        this.results = new HashSet<>();
        this.runningTests = new HashSet<>();
        this.testHelpers = new HashSet<>();
        this.parametrizedTests = Collections.synchronizedMap(new HashMap<>());
        this.localTimer = new Timer();
        this.session = session;
        // The IDE may report both processStarting and processStarted for one execution; the set
        // below makes sure handleProcessStarted runs only once per execution id.
        session.subscribe(ExecutionManager.EXECUTION_TOPIC, new ExecutionListener() {

            private final Set<Long> executionInProgress = Collections
                    .synchronizedSet(new HashSet<>());

            @Override
            public void processStarting(@NotNull String executorId,
                    @NotNull ExecutionEnvironment env,
                    @NotNull ProcessHandler handler) {
                this.executionInProgress.add(env.getExecutionId());
                // Recording the id first lets the later processStarted event for the same
                // execution be skipped.
                SessionTestManager.this.handleProcessStarted(env, handler);
            }

            @Override
            public void processStarted(@NotNull String executorId,
                    @NotNull ExecutionEnvironment env,
                    @NotNull ProcessHandler handler) {
                // need to skip process started events that were running with
                // process starting
                if (this.executionInProgress.remove(env.getExecutionId())) {
                    return;
                }
                SessionTestManager.this.handleProcessStarted(env, handler);
            }

            @Override
            public void processTerminated(@NotNull String executorId,
                    @NotNull ExecutionEnvironment env,
                    @NotNull ProcessHandler handler,
                    int exitCode) {
                final TestRun testRun = getTestRun(handler);
                // Runs that are unknown, stopped, or handled by the Gradle results-viewer listener
                // are not finished here; the Gradle path calls handleProcessTerminated itself.
                if (testRun == null || testRun.skipSMTRunnerEvents || testRun.stopped) {
                    return;
                }
                SessionTestManager.this.handleProcessTerminated(testRun);
            }
        }, ExecutionManager.EXECUTION_TOPIC.getListenerClass());

        // Each SMTRunner event is routed to the TestRun that owns the root proxy's process
        // handler; events for unknown, stopped or Gradle-handled runs are dropped by
        // obtainTestRun.
        SMTRunnerEventsListener testStatusListener = new SMTRunnerEventsAdapter() {

            @Override
            public void onTestStarted(@NotNull SMTestProxy testProxy) {
                obtainTestRun(testProxy)
                        .ifPresent(testRun -> handleTestStarted(testProxy, testRun));
            }

            @Override
            public void onTestFinished(@NotNull SMTestProxy testProxy) {
                obtainTestRun(testProxy).ifPresent(testRun -> handleTestFinished(testProxy, testRun));
            }

            @Override
            public void onSuiteTreeNodeAdded(SMTestProxy testProxy) {
                obtainTestRun(testProxy).ifPresent(testRun -> handleTestNodeAdded(testProxy, testRun));
            }

            @Override
            public void onSuiteTreeStarted(SMTestProxy suiteProxy) {
                obtainTestRun(suiteProxy).ifPresent(testRun -> handleSuiteNodeAdded(suiteProxy, testRun));
            }

            @Override
            public void onSuiteFinished(@NotNull SMTestProxy suiteProxy) {
                obtainTestRun(suiteProxy).ifPresent(testRun -> handleTestFinished(suiteProxy, testRun));
            }

            // The root proxy's handler is the key that handleProcessStarted put into
            // TestRun.processHandlers, which ties tree events to a run.
            private Optional<TestRun> obtainTestRun(SMTestProxy testProxy) {
                ProcessHandler handler = testProxy.getRoot().getHandler();
                final TestRun testRun = getTestRun(handler);
                if (testRun == null || testRun.skipSMTRunnerEvents || testRun.stopped) {
                    return Optional.empty();
                }
                return Optional.of(testRun);
            }
        };
        session.subscribe(SMTRunnerEventsListener.TEST_STATUS, testStatusListener,
                SMTRunnerEventsListener.TEST_STATUS.getListenerClass());
    }

    /**
     * Registers a TestRun under the requester's execution id and launches after a 150 ms delay, so
     * that handleProcessStarted can find the run by that id. For example, testIDs ["a","b"] where
     * only "a" is known yields a run with one test, and "a" is launched. The returned future is
     * already complete and does not wait for the launch.
     */
    public CompletableFuture<Void> runTest(final TestRunRequest request) {
        // A missing monitor, an empty id list or no execution id makes the request a no-op.
        if (this.monitor == null || request.testIDs == null || request.testIDs.length == 0
                || request.executionId == null) {
            return CompletableFuture.completedFuture(null);
        }

        // Ids unknown to the monitor are silently dropped.
        List<Test> tests = Arrays.stream(request.testIDs)
                .map(id -> this.monitor.getTest(id))
                .filter(Objects::nonNull)
                .map(ts -> ts.test)
                .collect(Collectors.toList());
        final TestRun testRun = new TestRun(tests, request.executionId);
        synchronized (this.runningTests) {
            this.runningTests.add(testRun);
        }
        // The loop breaks after its first iteration, so at most one test id is passed to the
        // monitor; the remaining tests stay in the run's test set.
        final DeferredTask task = new DeferredTask() {

            @Override
            protected void run() {
                // only the first test is launched
                for (final Iterator<Test> iterator = testRun.tests.iterator(); iterator.hasNext();) {
                    final Test test = iterator.next();
                    SessionTestManager.this.monitor.runTest(test.id, testRun.executionId);
                    break;
                }
            }
        };
        task.overrideTimer(this.localTimer);
        task.schedule(150);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Kills every process of the first run with this execution id and marks it stopped, so later
     * terminate and tree events for it are ignored.
     */
    public void stopTest(final String executionId) {
        synchronized (this.runningTests) {
            this.runningTests.stream().filter(run -> executionId.equals(run.executionId))
                    .findFirst().ifPresent(run -> {
                run.processHandlers.forEach(ProcessHandler::destroyProcess);
                run.stopped = true;
            });
        }
    }

    /**
     * Maps the tests of the project's most recent IDE run to the ids known to the monitor and
     * completes the returned future asynchronously after 10 ms. Proxies that cannot be mapped,
     * even after their file is read, are skipped rather than failing the future.
     */
    public CompletableFuture<String[]> getLaunchTestIDs() {
        final CompletableFuture<String[]> result = new CompletableFuture<>();
        final DeferredTask task = new DeferredTask() {

            @Override
            protected void run() {
                final List<String> testIds = new ArrayList<>();
                final Set<SMTestProxy> lastTests = RunningTestsMonitor.getInstance()
                        .getLastTestsFor(session.project);
                // With no previous tests the future completes with an empty array.
                if (lastTests == null || lastTests.isEmpty()) {
                    result.complete(new String[0]);
                    return;
                }
                for (SMTestProxy next : lastTests) {
                    // The scope is the union of every module's runtime scope, tests included, or
                    // the whole project when there are no modules.
                    Producer<GlobalSearchScope> scopeProducer = () -> {
                        final Module[] modules = ModuleManager.getInstance(session.project)
                                .getModules();
                        if (modules.length == 0) {
                            return GlobalSearchScope.allScope(session.project);
                        }
                        return GlobalSearchScope
                                .union(ContainerUtil.map2Array(modules, GlobalSearchScope.class,
                                        module -> GlobalSearchScope
                                                .moduleRuntimeScope(module, true)));
                    };
                    GlobalSearchScope searchScope = scopeProducer.produce();
                    TestsMonitor.TestHandler testHandler = SessionTestManager.this.monitor
                            .getTestForProxy(next, searchScope);
                    if (testHandler == null) {
                        final AtomicReference<VirtualFile> fileRef = new AtomicReference<>();
                        // The proxy's location is resolved inside a read action, and its file is
                        // kept so the monitor can index it.
                        final Runnable runnable = () -> ApplicationManager.getApplication()
                                .runReadAction((Runnable) () -> {
                            final Location<?> location = next
                                    .getLocation(SessionTestManager.this.session.project, searchScope);
                            if (location == null) {
                                return;
                            }
                            fileRef.set(location.getVirtualFile());
                        });
                        runnable.run();
                        if (fileRef.get() == null) {
                            continue;
                        }
                        // read tests for this file and try again
                        SessionTestManager.this.monitor.readTestsFromFile(fileRef.get());
                        // Retry once after reading the file; a second miss skips this proxy.
                        testHandler = SessionTestManager.this.monitor.getTestForProxy(next, searchScope);
                        if (testHandler == null) {
                            continue;
                        }
                    }
                    if (testHandler.test != null && testHandler.test.id != null) {
                        testIds.add(testHandler.test.id);
                    }
                }
                result.complete(testIds.toArray(new String[0]));
            }

        };
        task.overrideTimer(this.localTimer);
        task.schedule(10);
        return result;
    }

    @NotNull
    public List<Test> getTests() {
        if (this.monitor == null) {
            return Collections.emptyList();
        } else {
            final List<Test> tests = this.monitor.getTests();
            synchronized (this.parametrizedTests) {
                this.parametrizedTests.keySet().retainAll(tests.stream().map(t -> t.id).collect(Collectors.toSet()));
                for (final Set<TestsMonitor.TestHandler> val : this.parametrizedTests.values()) {
                    // The children are appended to the list obtained from the monitor, so the
                    // result holds both parents and their parametrized entries.
                    tests.addAll(val.stream().map(v -> v.test).collect(Collectors.toSet()));
                }
            }
            return tests;
        }
    }

    /**
     * Copies under the lock so that callers get a snapshot array that later additions do not
     * change.
     */
    @NotNull
    public TestResults[] getTestResults() {
        TestResults[] array;
        synchronized (this.results) {
            array = this.results.toArray(new TestResults[0]);
        }
        return array;
    }

    /**
     * Fills result from a finished proxy. Failed or errored tests become FAILED and passed tests
     * PASSED. Ignored tests keep whatever status result already had, and any other magnitude
     * becomes WARNING. The timing and the single message with actual and expected output are set
     * only after the proxy's printing completes, which the returned future signals. A null result
     * yields an already completed future.
     */
    public static CompletableFuture<Void> extractTestResult(final SMTestProxy test, final TestResult result) {
        if (result != null) {
            final TestStateInfo.Magnitude magnitudeInfo = test.getMagnitudeInfo();
            if (TestStateInfo.Magnitude.FAILED_INDEX == magnitudeInfo || TestStateInfo.Magnitude.ERROR_INDEX == magnitudeInfo) {
                result.status = TestResult.TestStatus.FAILED;
            } else if (TestStateInfo.Magnitude.PASSED_INDEX == magnitudeInfo) {
                result.status = TestResult.TestStatus.PASSED;
            } else if (TestStateInfo.Magnitude.IGNORED_INDEX != magnitudeInfo) {
                // unknown
                result.status = TestResult.TestStatus.WARNING;
            }
            // The proxy's output is gathered into memory, and the message, actual and expected
            // parts are read once printing is complete.
            final MemoryTestPrinter memoryPrinter = new MemoryTestPrinter();
            test.printOn(memoryPrinter);
            return memoryPrinter.getPrintingCompleted().thenApply(val -> {
                result.completedAt = System.currentTimeMillis();
                // A proxy without a duration reports 0.
                result.duration = test.getDuration() != null ? test.getDuration().longValue() : 0;

                result.messages = new TestMessage[1];
                result.messages[0] = new TestMessage();
                result.messages[0].message = memoryPrinter.getMessage();
                result.messages[0].actualOutput = memoryPrinter.getActual();
                result.messages[0].expectedOutput = memoryPrinter.getExpected();
                return null;
            });
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Each call adds three new helper instances to the set, bound to the given monitor.
     */
    public void setTestMonitor(final TestsMonitor monitor) {
        this.monitor = monitor;
        this.testHelpers.add(new PhpTestHelper(this.session, monitor));
        this.testHelpers.add(new PythonTestHelper(this.session, monitor));
        this.testHelpers.add(new KotlinTestHelper(this.session, monitor));
    }

    /**
     * Attaches a started process to a TestRun. If the monitor holds an execution id for this
     * environment, the launch came from runTest and the existing run is updated. Otherwise the
     * launch is local: a test run configuration, or one without settings, gets a new run with a
     * generated id and a console on the client, while other launches are ignored. Gradle detection
     * runs last, once the console id and run type are known.
     */
    private void handleProcessStarted(@NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
        // popExecutionId consumes the mapping, so a second start for the same IDE execution would
        // be treated as a local launch.
        final String executionId = this.monitor.popExecutionId(env.getExecutionId());
        final TestRun testRun;
        if (executionId == null) {
            // a plain launch is the run manager's: claimed as a test console, its output never reached the participant
            if (env.getRunnerAndConfigurationSettings() != null
                    && !session.runManager.isTestRunConfiguration(env.getRunnerAndConfigurationSettings().getConfiguration()))
                return;
            // alone run can happen
            testRun = new TestRun(null, new RandomString(12).nextString());
            // Handlers are the lookup key that SMTRunner events and processTerminated use to find
            // the run.
            testRun.processHandlers.add(handler);
            testRun.searchScope = getScope(env);
            this.runningTests.add(testRun);
            // create console on the client
            this.monitor.sendTestConsole(testRun.executionId, Long.toString(env.getExecutionId()));
        } else {
            testRun = getTestRun(executionId);
            // A null run here means the execution id was stopped or never registered, and the
            // process is not tracked.
            if (testRun != null) {
                testRun.processHandlers.add(handler);
                testRun.searchScope = getScope(env);
            }
        }
        if (testRun != null) {
            testRun.consoleId = Long.toString(env.getExecutionId());
            // The type decides whether per-test console printing happens; GRADLE runs skip it in
            // handleTestFinished.
            testRun.type = RunType.detectTestType(env, handler);
            handleGradleProcessStarted(env, handler, testRun);
        }
    }

    /**
     * Leaf tests added to the tree are queued so that sendTestsQueued can infer what the run
     * covers.
     */
    private void handleTestNodeAdded(SMTestProxy testProxy, @NotNull TestRun testRun) {
        testRun.queuedTests.add(testProxy);
    }

    /**
     * A suite whose parent is already a queued suite is counted as a queued test, so only
     * top-level suites end up in queuedSuites. For example, a class suite inside a package suite
     * is queued as a test of that package.
     */
    private void handleSuiteNodeAdded(SMTestProxy suiteProxy, @NotNull TestRun testRun) {
        final SMTestProxy suiteParent = suiteProxy.getParent();
        if (testRun.queuedSuites.contains(suiteParent)) {
            testRun.queuedTests.add(suiteProxy);
        } else {
            testRun.queuedSuites.add(suiteProxy);
        }
    }

    /**
     * Reports a test start to the client. The queue is sent first, once per run, and the test is
     * added to the run's tests. When a proxy and its parent resolve to the same test id, the proxy
     * is one invocation of a parametrized test, so a synthetic child is registered and the client
     * gets a refreshed discovered list before the start event.
     */
    private void handleTestStarted(@NotNull SMTestProxy testProxy, @NotNull TestRun testRun) {
        final SMTestProxy proxyParent = testProxy.getParent();
        TestsMonitor.TestHandler testHandler = getTestHandler(testProxy, testRun);
        if (testHandler == null) {
            return;
        }
        if (proxyParent != null) {
            // send a special message in discover if we get a parametrized test.
            final TestsMonitor.TestHandler parentTestHandler = getTestHandler(proxyParent, testRun);
            // Parent and child sharing one id means the runner created a node per parameter set
            // under one test method.
            if ((parentTestHandler != null) && parentTestHandler.test.id.equals(testHandler.test.id)) {
                // No need to add a new entry for subsequent tests in the same parent handler.
                if (!this.parametrizedTests.containsKey(testHandler.test.id)) {
                    this.parametrizedTests.put(testHandler.test.id, new HashSet<>());
                }
                final Test parametrizedTest = new Test();
                parametrizedTest.parentId = testHandler.test.id;
                // Example: parent id "T1" and presentable name "[1] 2, 3" give id
                // "T1-parametrized-[1] 2, 3"; handleTestFinished rebuilds the same id to find this
                // entry.
                parametrizedTest.id = testHandler.test.id + "-parametrized-" + testProxy.getPresentableName();
                parametrizedTest.label = testProxy.getPresentableName();
                final TestsMonitor.TestHandler parametrizedHandler = new TestsMonitor.TestHandler(parametrizedTest, testHandler.element);
                this.parametrizedTests.get(testHandler.test.id).add(parametrizedHandler);

                // Notify that a new parametrized test occurred.
                final TestsDiscovered discovered = new TestsDiscovered();
                // The full list from getTests is sent, not just the new child, so the client's
                // view is replaced each time.
                discovered.allExposedTests = getTests().toArray(new Test[0]);
                this.monitor.sendDiscoveredTests(discovered);
                testHandler = parametrizedHandler;
            }
        }
        // The queue is sent on the first started test only, since the tree is usually populated by
        // then.
        if (!testRun.queued) {
            sendTestsQueued(testRun, testProxy);
            testRun.queued = true;
        }
        // Adding to tests also makes handleProcessTerminated report this run, because runs with an
        // empty tests set are skipped.
        testRun.tests.add(testHandler.test);
        this.monitor.testStarted(testRun.executionId, testHandler.test);
    }

    /**
     * Builds a TestResult for a finished test or suite, and sends it with stillRunning true once
     * the proxy's output is printed. When a synthetic parametrized entry with the matching id
     * exists, the result is reported under that id. The returned future is also chained into the
     * run, so that the final results wait for it.
     */
    private CompletableFuture<Void> handleTestFinished(@NotNull SMTestProxy testProxy, @NotNull TestRun testRun) {
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);
        // thenCompose on an already completed future runs the body immediately on the calling
        // thread, so the result is built synchronously.
        future = future.thenCompose(v -> {
            // before reporting test results make sure all the
            // pending output flushed
            testProxy.flush();
            // Proxies that map to no known test produce no result at all.
            TestsMonitor.TestHandler testHandler = getTestHandler(testProxy, testRun);
            if (testHandler == null) {
                return CompletableFuture.completedFuture(null);
            }
            final SMTestProxy proxyParent = testProxy.getParent();
            if (proxyParent != null) {
                // Make sure the results are sent for the parametrized test
                final TestsMonitor.TestHandler parentTestHandler = getTestHandler(testProxy, testRun);
                if ((parentTestHandler != null) && parentTestHandler.test.id.equals(testHandler.test.id)) {
                    // Need to send results for the parametrized test instead of the main one.
                    if (this.parametrizedTests.containsKey(testHandler.test.id)) {
                        // Find the parametrized test to send it.
                        final String targetId = testHandler.test.id + "-parametrized-" + testProxy.getPresentableName();
                        final TestsMonitor.TestHandler targetHandler = this.parametrizedTests.get(testHandler.test.id)
                            .stream()
                            .filter(t -> targetId.equals(t.test.id))
                            .findAny()
                            .orElse(null);
                        if (targetHandler != null) {
                            testHandler = targetHandler;
                        }
                    }
                }
            }

            // Helpers see every mapped result before it is built, and may use it for their own
            // reporting.
            this.testHelpers.forEach(t -> t.handleTestResult(testRun, testProxy));
            final TestsMonitor.TestHandler tHandler = testHandler;
            final TestResult result = new TestResult();
            final CompletableFuture<Void> completableFuture = extractTestResult(testProxy, result);

            // Gradle runs are skipped here because their console text is sent as deltas by the
            // results-viewer listener; a helper can also suppress printing for a run.
            if (testRun.type != RunType.GRADLE && this.testHelpers.stream()
                    .noneMatch(h -> h.skipTestResultPrinting(testRun))) {
                this.session.clientService.getService(IConsoleService.class).thenAccept(consoleService -> {
                    final CompletableFuture<ConsoleService.ConsoleMessage> messageFuture = new CompletableFuture<>();
                    // The message future is handed over empty and completed later with the joined
                    // message texts once printing has finished.
                    consoleService.sendMessage(testRun.consoleId, messageFuture);
                    completableFuture.thenAccept(unused -> {
                        final String printed = String.join("", Arrays.stream(result.messages).map(m -> m.message)
                                .toArray(String[]::new));
                        final ConsoleService.ConsoleMessage message
                                = new ConsoleService.ConsoleMessage(MessageEvent.Category.CONSOLE, printed);
                        messageFuture.complete(message);
                    });
                });
            }

            // The id is taken from the possibly substituted handler, so parametrized results carry
            // the child id.
            result.testId = tHandler.test.id;
            testRun.results.add(result);
            final TestResults results = new TestResults();
            results.stillRunning = true;
            results.executionId = testRun.executionId;
            results.results = Collections.singletonList(result);
            // Sending waits for extractTestResult, so the message and duration fields are filled
            // in before the client receives the result.
            return completableFuture.thenCompose(r -> {
                this.monitor.sendResults(results);
                return CompletableFuture.completedFuture(null);
            });
        });
        testRun.chainTestFinished(future);
        return future;
    }

    /**
     * Removes the run and, unless it never had tests, waits for every chained test-finished future
     * before sending the last result as final and storing the run's totals.
     */
    private void handleProcessTerminated(@NotNull TestRun testRun) {
        synchronized (this.runningTests) {
            this.runningTests.remove(testRun);
        }
        // ignore all events for an empty test run
        if (testRun.tests.isEmpty()) {
            return;
        }
        // testsFinished resolves only after every handleTestFinished future chained so far, so
        // results still being printed are included.
        testRun.getTestsFinished().thenAccept(val -> {
            this.monitor.sendResults(testRun.getFinalResults());
            this.results.add(testRun.getTotalResults());
        });
    }

    @Nullable
    private TestRun getTestRun(ProcessHandler handler) {
        synchronized (this.runningTests) {
            return this.runningTests.stream()
                    .filter(test -> test.processHandlers.contains(handler))
                    .findAny()
                    .orElse(null);
        }
    }

    @Nullable
    private TestRun getTestRun(final String executionId) {
        synchronized (this.runningTests) {
            return this.runningTests.stream()
                    .filter(test -> executionId.equals(test.executionId))
                    .findAny()
                    .orElse(null);
        }
    }

    @Nullable
    private TestsMonitor.TestHandler getTestHandler(SMTestProxy testProxy, TestRun testRun) {
        TestsMonitor.TestHandler handler = testRun.testMapping.get(testProxy);
        if (handler == null) {
            handler = this.monitor.getTestForProxy(testProxy, testRun.searchScope);
            if (handler != null) {
                testRun.testMapping.put(testProxy, handler);
            }
        }
        return handler;
    }

    /**
     * Tells the client which tests this run covers. Runs launched remotely expand their requested
     * tests through the test tree, and local runs infer the set from the proxy tree. If neither
     * finds anything, the given proxy's own test is sent when it resolves.
     */
    private void sendTestsQueued(TestRun testRun, @NotNull SMTestProxy testProxy) {
        final List<String> testIds = new ArrayList<>();
        // Only runs created by runTest carry tests before the first start, because
        // handleTestStarted adds the test only after this is called.
        if (!testRun.tests.isEmpty()) {
            // on remote branch we need to run a complete graph
            testIds.addAll(getQueuedTestForRemote(testRun));
        } else {
            // run graph is not supplied: try to analyze the test tree
            // and send a graph for execution for the executor
            testIds.addAll(getQueuedTestForLocal(testRun, testProxy));
        }
        if (testIds.isEmpty()) {
            // at least one test is queued
            final TestsMonitor.TestHandler handler = getTestHandler(testProxy, testRun);
            if (handler != null) {
                testIds.add(handler.test.id);
            }
        }
        this.monitor.sendQueuedTests(testRun.executionId, testIds);
    }
    
    /**
     * Each requested test expands to itself and its descendants in the tree graph, so a class
     * request queues all its methods; overlapping expansions can repeat ids.
     */
    private List<String> getQueuedTestForRemote(final TestRun testRun) {
        final List<String> testIds = new ArrayList<>();
        testRun.tests.forEach(t -> {
            final TreeGraphSearch searcher = new TreeGraphSearch(this.monitor.getTestTreeGraph(), t);
            final Set<Test> allTests = searcher.getTests();
            if (!allTests.isEmpty()) {
                testIds.addAll(allTests.stream().map(c -> c.id).collect(Collectors.toList()));
            }
        });
        return testIds;
    }
    
    /**
     * Infers the queued ids from the shape of the tree seen so far. With no queued tests, the
     * first helper that recognises the handler's command line decides. With one queued test, that
     * test is sent. Several tests without suites send their common parent. One suite sends the
     * suite plus its tests, and more suites send the tree root.
     */
    private List<String> getQueuedTestForLocal(final TestRun testRun, final SMTestProxy testProxy) {
        final List<String> testIds = new ArrayList<>();
        if (testRun.queuedTests.isEmpty() ) {
            // try to extract tests from command
            final String command = testProxy.getRoot().getHandler().toString();
            for (final AbstractTestHelper helper: this.testHelpers) {
                final List<Test> extractedTests = helper.getTestsFromCommand(command);
                if (extractedTests != null && !extractedTests.isEmpty()) {
                    testIds.addAll(extractedTests.stream().map(t -> t.id).collect(Collectors.toList()));
                    break;
                }
            }
        } else if (testRun.queuedTests.size() == 1) {
            // good case: send one test
            final SMTestProxy singleMethod = testRun.queuedTests.get(0);
            final TestsMonitor.TestHandler handler = getTestHandler(singleMethod, testRun);
            if (handler != null) {
                testIds.add(handler.test.id);
            }
        } else {
            // Methods were added without a suite node, so their shared parent class is reported
            // when all of them agree on one parent.
            if (testRun.queuedSuites.size() == 0) {
                // test methods run only
                String commonParentId = null;
                for (final SMTestProxy queuedTest: testRun.queuedTests) {
                    final TestsMonitor.TestHandler handler = getTestHandler(queuedTest, testRun);
                    String parentId = null;
                    if (handler != null) {
                        // For a synthetic parametrized test, parentId is the method, so the
                        // method's own parent is used to reach the class.
                        if (this.parametrizedTests.containsKey(handler.test.parentId)) {
                            final TestsMonitor.TestHandler paramTestParent = this.monitor.getTest(handler.test.parentId);
                            if (paramTestParent != null) {
                                parentId = paramTestParent.test.parentId;
                            }
                        } else {
                            parentId = handler.test.parentId;
                        }
                    }
                    // Example: parents P, null and P give P; parents P and Q reset to null and
                    // stop, so nothing is added, and sendTestsQueued then falls back to the single
                    // proxy.
                    if (parentId == null) {
                        // continue
                    } else if (commonParentId == null) {
                        commonParentId = parentId;
                    } else if (!Objects.equals(commonParentId, parentId)) {
                        // reset common parent and exit
                        commonParentId = null;
                        break;
                    }
                }
                if (commonParentId != null) {
                    testIds.add(commonParentId);
                }
            } else if (testRun.queuedSuites.size() == 1) {
                // test class plus methods
                final SMTestProxy singleSuite = testRun.queuedSuites.get(0);
                final TestsMonitor.TestHandler handler = getTestHandler(singleSuite, testRun);
                if (handler != null) {
                    testIds.add(handler.test.id);
                }
                testIds.addAll(getTestsForProxies(testRun.queuedTests, testRun.searchScope));
            } else {
                // package run
                final Test rootTest = this.monitor.getTestTreeGraph().getRoot();
                testIds.add(rootTest.id);
            }
        }
        return testIds;
    }

    /**
     * Unlike getTestHandler, this lookup neither reads nor fills the run's cache.
     */
    private List<String> getTestsForProxies(final List<SMTestProxy> testProxies, final GlobalSearchScope searchScope) {
        return testProxies.stream()
                .map(p -> {
                    final TestsMonitor.TestHandler handler = this.monitor.getTestForProxy(p, searchScope);
                    if (handler != null) {
                        return handler.test.id;
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @NotNull
    private GlobalSearchScope getScope(ExecutionEnvironment env) {
        final RunProfile configuration = env.getRunProfile();
        if (!(configuration instanceof ModuleRunProfile)) {
            return GlobalSearchScope.allScope(this.session.project);
        } else {
            final Module[] modules = ((ModuleRunProfile) configuration).getModules();
            if (modules.length == 0) {
                return GlobalSearchScope.allScope(this.session.project);
            }
            return GlobalSearchScope
                    .union(ContainerUtil.map2Array(modules, GlobalSearchScope.class,
                            module -> GlobalSearchScope
                                    .moduleRuntimeScope(module, true)));
        }
    }

    /**
     * Detects Gradle test consoles and takes over reporting for them through the results viewer,
     * since their events are ignored by the SMTRunner listeners once skipSMTRunnerEvents is set.
     * Queueing is delayed until nodes stop arriving or testing finishes. All results are reported
     * at the end, in test id order, before the run is terminated.
     */
    private void handleGradleProcessStarted(@NotNull ExecutionEnvironment env,
            @NotNull ProcessHandler handler, @NotNull TestRun testRun) {
        final RunContentManager manager = RunContentManager.getInstance(env.getProject());
        final RunContentDescriptor contentDescriptor = manager.findContentDescriptor(env.getExecutor(), handler);
        if (contentDescriptor == null) {
            return;
        }
        // A standard SMTRunner console is handled by the event listeners in the constructor, so
        // only other console types continue.
        Object console = contentDescriptor.getExecutionConsole();
        // we should skip default run
        if (console == null || console instanceof SMTRunnerConsoleView) {
            return;
        }
        // a build view wraps the console used for the test output
        if (console instanceof BuildView) {
            // get the console view
            try {
                // The console view inside a BuildView is obtained by reflection; if that fails,
                // console stays the BuildView and must still pass the Gradle class-name check.
                final Method method = BuildView.class.getDeclaredMethod("getConsoleView");
                method.setAccessible(true);
                console = method.invoke(console);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
        // check gradle testing
        if (!console.getClass().getName().contains("Gradle")) {
            return;
        }
        if (console instanceof SMTRunnerConsoleView) {
            // From here on, this run's SMTRunner and processTerminated events are ignored, so this
            // listener alone reports its results.
            testRun.skipSMTRunnerEvents = true;
            final SMTestRunnerResultsForm resultsViewer = ((SMTRunnerConsoleView) console).getResultsViewer();
            if (resultsViewer == null) {
                return;
            }
            resultsViewer.addEventsListener(new TestResultsViewer.EventsListener() {

                // Maps a resolved test id to the proxy that ran it; it also serves as the lock for
                // queueing and finishing. A second proxy with the same id replaces the first.
                private final Map<String, SMTestProxy> startedTests = new HashMap<>();
                private final Map<TestsMonitor.TestHandler, List<SMTestProxy>> parameterizedByParent = new HashMap<>();
                // Set once all results are reported, so that a late finish notification does
                // nothing.
                private boolean terminated;
                // Guards against reentry while the finishing work is still in flight.
                private boolean startedFinishing;
                // The console text already sent; each send transmits only what was appended since.
                private String consoleOutput;

                // Fires 500 ms after the latest scheduled node addition to queue whatever nodes
                // exist by then.
                private final DeferredTask sendStartedTask = new DeferredTask() {

                    @Override
                    protected void run() {
                        queueTestsIfNecessary();
                    }
                };

                // Replaces each parametrized parent's children with one synthetic test per
                // collected proxy, and maps the proxies to them so that later lookups report under
                // the child ids. The client is then sent the full test list.
                private void exposeParameterizedTests() {
                    // send all discovered parametrized tests to the client before the resolved
                    // tests.
                    for (final Map.Entry<TestsMonitor.TestHandler, List<SMTestProxy>> entry : this.parameterizedByParent.entrySet()) {
                        final TestsMonitor.TestHandler paramTest = entry.getKey();
                        final List<SMTestProxy> children = entry.getValue();
                        // Store parametrized tests and notify client.
                        final Set<TestsMonitor.TestHandler> tests = SessionTestManager.this.parametrizedTests
                                .computeIfAbsent(paramTest.test.id, id -> new HashSet<>());
                        // Clearing drops children from earlier invocations, so the set reflects
                        // only this run's parameter names.
                        tests.clear();
                        for (final SMTestProxy testProxy: children) {
                            final Test parametrizedTest = new Test();
                            parametrizedTest.parentId = paramTest.test.id;
                            parametrizedTest.id = paramTest.test.id + "-parametrized-" + testProxy.getPresentableName();
                            parametrizedTest.label = testProxy.getPresentableName();
                            final TestsMonitor.TestHandler parametrizedHandler = new TestsMonitor.TestHandler(parametrizedTest, paramTest.element);
                            // Update test mapping.
                            testRun.testMapping.put(testProxy, parametrizedHandler);
                            tests.add(parametrizedHandler); 
                        }
                    }

                    // Notify that a new parametrized test occurred.
                    final TestsDiscovered discovered = new TestsDiscovered();
                    discovered.allExposedTests = getTests().toArray(new Test[0]);
                    SessionTestManager.this.monitor.sendDiscoveredTests(discovered);
                }

                @Override
                public void onSelected(@Nullable SMTestProxy selectedTestProxy,
                        @NotNull TestResultsViewer viewer,
                        @NotNull TestFrameworkRunningModel model) {
                }

                @Override
                public void onTestingStarted(@NotNull TestResultsViewer sender) {
                }

                @Override
                public void onTestingFinished(@NotNull TestResultsViewer sender) {
                    synchronized (this.startedTests) {
                        if (this.terminated || this.startedFinishing) {
                            return;
                        }
                        // Cancelling the delayed task avoids a second queue attempt, because
                        // queueTestsIfNecessary runs synchronously right below.
                        this.startedFinishing = true;
                        this.sendStartedTask.cancel();
                        queueTestsIfNecessary();
                        // Any started proxy gives access to the shared root, whose full output is
                        // diffed against what was already sent.
                        if (this.startedTests.values().size() > 0) {
                            final SMTestProxy.SMRootTestProxy root = this.startedTests.values().toArray(new SMTestProxy[0])[0]
                                    .getRoot();
                            sendDeltaConsoleOutput(root);
                        }
                        CompletableFuture<Void> finishedFuture = CompletableFuture.completedFuture(null);
                        // handleTestFinished is called for each test in ascending test id order
                        // while the stream is collected, so the work starts immediately; the
                        // futures are collected to wait on.
                        final List<CompletableFuture<Void>> finishFutures = this.startedTests.entrySet().stream()
                                .sorted(Map.Entry.comparingByKey())
                                .map(entry -> {
                                    final SMTestProxy startedTest = entry.getValue();
                                    final TestsMonitor.TestHandler testHandler = SessionTestManager.this.getTestHandler(startedTest, testRun);
                                    if (testHandler != null) {
                                        testRun.tests.add(testHandler.test);
                                        return SessionTestManager.this.handleTestFinished(startedTest, testRun);
                                    }
                                    final CompletableFuture<Void> empty = new CompletableFuture<>();
                                    empty.complete(null);
                                    return empty;
                                })
                                .collect(Collectors.toList());
                        // Composing sequentially yields one future that completes only after every
                        // collected future has completed.
                        for (final CompletableFuture<Void> newFuture: finishFutures) {
                            finishedFuture = finishedFuture.thenCompose(v -> newFuture);
                        }
                        // Terminating after the results means the final send sees every result in
                        // testRun.results.
                        finishedFuture.thenAccept(v -> {
                            handleProcessTerminated(testRun);
                            this.terminated = true;
                        });
                    }
                }

                @Override
                public void onTestNodeAdded(@NotNull TestResultsViewer sender,
                        @NotNull SMTestProxy test) {
                    if ("java:suite://".equals(test.getParent().getLocationUrl())) {
                        // this is a parameterized test, but we don't know whether it is parameterized
                        // until the children are resolved.
                        final TestsMonitor.TestHandler paramTest = getParamTestHandler(test);
                        if (paramTest != null) {
                            this.parameterizedByParent.computeIfAbsent(paramTest, t -> new ArrayList<>()).add(test);
                        }
                    } else  {
                        // The location is resolved under a read action; a node with neither a
                        // location nor a description match is skipped entirely and never queued.
                        final Location<?> loc = ReadAction.compute(() -> {
                            return test.getLocation(SessionTestManager.this.session.project, testRun.searchScope);
                        });
                        if (loc != null) {
                            // we can correctly map this with local tests
                        } else {
                            // we have to match by display name
                            final TestsMonitor.TestHandler displayNameHandler = getDisplayNameHandler(test);
                            if (displayNameHandler == null) {
                                return;
                            }
                        }
                    }
                    // The first queued node triggers a console flush, so that output printed
                    // before the tests appears on the client.
                    if (testRun.queuedTests.isEmpty()) {
                        sendDeltaConsoleOutput(test.getRoot());
                    }
                    testRun.queuedTests.add(test);
                    // Each new node schedules the queueing task 500 ms later.
                    this.sendStartedTask.schedule(500);
                }

                // Sends the queue once per run. Parametrized children are exposed first, so that
                // the proxies resolve to child ids, and startedTests is then filled from every
                // resolvable queued proxy. The proxy with the smallest test id is passed to
                // sendTestsQueued.
                private void queueTestsIfNecessary() {
                    synchronized (this.startedTests) {
                        if (testRun.queued) {
                            return;
                        }
                        if (testRun.queuedTests.isEmpty()) {
                            return;
                        }

                        if (!this.parameterizedByParent.isEmpty()) {
                            exposeParameterizedTests();
                        }
                        // Proxies that resolve to no test are neither recorded nor reported at
                        // finish.
                        testRun.queuedTests.forEach(t -> {
                            final TestsMonitor.TestHandler handler = getTestHandler(t, testRun);
                            if (handler != null) {
                                this.startedTests.put(handler.test.id, t);
                            }
                        });
                        if (!testRun.queued) {
                            final Map.Entry<String, SMTestProxy> firstEntry = this.startedTests.entrySet().stream()
                                    .min(Map.Entry.comparingByKey())
                                    .orElse(null);
                            if (firstEntry != null) {
                                sendTestsQueued(testRun, firstEntry.getValue());
                                testRun.queued = true;
                            }
                        }
                    }
                }

                @Nullable
                private TestsMonitor.TestHandler getParamTestHandler(final SMTestProxy test) {
                    final SMTestProxy paramTest = test.getParent();
                    // The name is cut at the first "(". Without one, the whole name is used. For
                    // example, "check(int)" becomes "check".
                    final int parenIndex = paramTest.getName().indexOf("(");
                    final String methodName = parenIndex < 0 ? paramTest.getName()
                            : paramTest.getName().substring(0, parenIndex);
                    // The suite two levels up is the class; only tests below it in the tree graph
                    // are searched by label.
                    final TestsMonitor.TestHandler suiteTest = getTestHandler(paramTest.getParent(), testRun);
                    if (suiteTest != null) {
                        // find the parametrized parent element
                        final TreeGraphSearch searcher = new TreeGraphSearch(SessionTestManager.this.monitor.getTestTreeGraph(), suiteTest.test);
                        // Only the first test in search order whose label matches is used; its
                        // handler is also cached for the parametrized parent proxy.
                        final Test matchingTest = searcher.getTests().stream().filter(t -> t.label.equals(methodName)).findFirst().orElse(null);
                        if (matchingTest != null) {
                            final TestsMonitor.TestHandler testHandler = SessionTestManager.this.monitor.getTest(matchingTest.id);
                            testRun.testMapping.put(paramTest, testHandler);
                            return testHandler;
                        }
                    }
                    return null;
                }

                @Nullable
                private TestsMonitor.TestHandler getDisplayNameHandler(final SMTestProxy test) {
                    // Used when a node has no location: tests under the parent suite are matched
                    // by their description against the node's name, and the first match is cached
                    // for this proxy.
                    final String description = test.getName();
                    final TestsMonitor.TestHandler suiteTest = getTestHandler(test.getParent(), testRun);
                    if (suiteTest != null) {
                        // find the test with a matching description
                        final TreeGraphSearch searcher = new TreeGraphSearch(SessionTestManager.this.monitor.getTestTreeGraph(), suiteTest.test);
                        final Test matchingTest = searcher.getTests().stream().filter(t -> Objects.equals(t.description, description)).findFirst().orElse(null);
                        if (matchingTest != null) {
                            final TestsMonitor.TestHandler testHandler = SessionTestManager.this.monitor.getTest(matchingTest.id);
                            testRun.testMapping.put(test, testHandler);
                            return testHandler;
                        }
                    }
                    return null;
                }

                // Sends only the text added since the last call. For example, 10 characters sent
                // before and 14 now gives the last 4; output that did not grow sends a null text.
                // Nothing is sent while the run has no console id.
                private void sendDeltaConsoleOutput(final SMTestProxy root) {
                    if (testRun.consoleId == null) {
                        return;
                    }
                    SessionTestManager.this.session.clientService.getService(IConsoleService.class)
                            .thenAccept(consoleService -> {
                        final CompletableFuture<ConsoleService.ConsoleMessage> messageFuture = new CompletableFuture<>();
                        consoleService.sendMessage(testRun.consoleId, messageFuture);
                        final MemoryTestPrinter printer = new MemoryTestPrinter();
                        root.printOn(printer);
                        printer.getPrintingCompleted().thenAccept(unused -> {
                            final String newOutput = printer.getMessage();
                            final String deltaOutput;
                            // The first call has no previous output, so the whole text is sent.
                            if (this.consoleOutput == null) {
                                deltaOutput = newOutput;
                            } else if (newOutput.length() > this.consoleOutput.length()) {
                                deltaOutput = newOutput.substring(this.consoleOutput.length());
                            } else {
                                deltaOutput = null;
                            }
                            this.consoleOutput = newOutput;
                            final ConsoleService.ConsoleMessage message
                                    = new ConsoleService.ConsoleMessage(MessageEvent.Category.CONSOLE, deltaOutput);
                            messageFuture.complete(message);
                        });
                    });
                }
            });
        }
    }

    /**
     * Mutable state for one launch, shared by the event handlers above; its fields are public and
     * are read and written directly by the manager.
     */
    public static class TestRun {

        /**
         * Id the client knows the run by, whether taken from a request or generated for a local
         * launch.
         */
        public final String executionId;
        /**
         * Every process started for the run; stopTest destroys them and lookups match events
         * against them.
         */
        public final Set<ProcessHandler> processHandlers;
        /**
         * Results in the order tests finished; the last one becomes the final result.
         */
        public final List<TestResult> results;
        /**
         * Tests requested or seen starting; an empty set at termination means nothing is reported.
         */
        public final Set<Test> tests;
        /**
         * Proxies added to the tree, in arrival order, used to infer what to queue.
         */
        public final List<SMTestProxy> queuedTests;
        /**
         * Top-level suite proxies only; nested suites go into queuedTests.
         */
        public final List<SMTestProxy> queuedSuites;
        public GlobalSearchScope searchScope;
        /**
         * Set by stopTest; stopped runs ignore further events.
         */
        public boolean stopped;
        /**
         * True once sendTestsQueued has run for this run.
         */
        public boolean queued;
        public boolean skipSMTRunnerEvents;
        /**
         * Per-run cache from proxy to resolved test, including the synthetic parametrized entries.
         */
        public final Map<SMTestProxy, TestsMonitor.TestHandler> testMapping;
        public String consoleId;
        public RunType type;
        /**
         * A chain of every test-finished future, reassigned by chainTestFinished.
         */
        public CompletableFuture<Void> testsFinished;

        /**
         * toRun may be null for runs started locally, in which case tests start empty.
         */
        public TestRun(final @Nullable List<Test> toRun, final String invocationId) {
            this.processHandlers = new HashSet<>();
            this.results = new ArrayList<>();
            this.tests = new HashSet<>();
            this.queuedTests = new ArrayList<>();
            this.queuedSuites = new ArrayList<>();
            this.stopped = false;
            this.testMapping = new HashMap<>();
            this.type = RunType.OTHER;
            this.testsFinished = new CompletableFuture<>();
            this.executionId = invocationId;
            if (toRun != null) {
                this.tests.addAll(toRun);
            }
            // The chain starts complete, so with no chained work getTestsFinished resolves at
            // once.
            this.testsFinished.complete(null);
        }

        /**
         * Wraps the live results list itself as the run's totals, marked as no longer running.
         */
        public TestResults getTotalResults() {
            final TestResults totalResults = new TestResults();
            totalResults.executionId = this.executionId;
            totalResults.results = this.results;
            totalResults.stillRunning = false;
            return totalResults;
        }

        /**
         * Reports only the most recent result; for example, three results give a list holding the
         * third, and none gives an empty list.
         */
        public TestResults getFinalResults() {
            final TestResults lastResults = new TestResults();
            lastResults.executionId = this.executionId;
            lastResults.results = this.results.isEmpty() ? Collections.emptyList()
                    : Collections.singletonList(this.results.get(this.results.size() - 1));
            lastResults.stillRunning = false;
            return lastResults;
        }

        public CompletableFuture<Void> getTestsFinished() {
            return this.testsFinished;
        }

        /**
         * The new future resolves only after both the existing chain and completable have
         * completed, so finishing order is tracked cumulatively.
         */
        public void chainTestFinished(final CompletableFuture<Void> completable) {
            this.testsFinished = this.testsFinished.thenCompose(v -> completable);
        }
    }
}
