/*
 * Mirrors a remote test service's test tree and test runs into the local IDE. connect stores the
 * service and project, then a deferred task pulls the exposed tests, the latest results and the
 * IDs that need run configurations. Remote events (queued, started, results, rejected, console)
 * arrive keyed by execution id, and getRunFor creates a TestRun the first time an id is seen. Each
 * run's listener-facing calls are chained onto its eventsQueue, which only fires once
 * executionStarted supplies the TestExecutionState, so they replay in arrival order. connect must
 * run before runLaunch.
 */
package com.privavik.codetogether.idetoide.test;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestRunRequest;
import com.privavik.codetogether.apis.structs.TestsDiscovered;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClTestService;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.test.launch.TestRunConfiguration;
import com.privavik.codetogether.idetoide.test.launch.TestRunConfigurationType;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.RandomString;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClTestManager {

	/**
	 * Iteration in notifyTestsChanged locks this list, which a synchronizedList needs for a safe
	 * traversal.
	 */
	private final List<ITestManagerListener> listeners = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Runs by execution id. The map's own monitor also guards the compound steps in getRunFor,
	 * runLaunch and isTestConsole, and an entry is removed only after a results batch with
	 * stillRunning false has been delivered.
	 */
	private final Map<String, TestRun> launchesByID = Collections.synchronizedMap(new HashMap<>());

	private final TestRoot root = new TestRoot();

	/**
	 * Supplies the suffix that makes locally generated execution ids distinct within the same
	 * millisecond.
	 */
	private final RandomString random = new RandomString(4);

	/**
	 * Null until connect; runLaunch throws IllegalStateException while it is unset.
	 */
	private IClTestService service;

	private Project project;

	public TestRoot getRoot() {
		return root;
	}

	public void connect(IClTestService service, final Project project) {
		this.service = service;
		this.project = project;
		DeferredTask initTask = new DeferredTask() {
			@Override
			protected void run() {
				// Results and launch IDs are fetched only after a non-empty tree has been synced,
				// because both are resolved against that tree; an empty or null answer stops the
				// whole initial sync.
				service.getExposedTests().thenAccept(exposedTests -> {
					if (exposedTests == null || exposedTests.length <= 0)
						return;
					root.syncTestElements(exposedTests);
					notifyTestsChanged(ITestManagerListener.ChangeType.TESTS_CHANGED);
					service.getLatestResults().thenAccept(results -> {
						if (results == null || results.results == null || results.results.isEmpty())
							return;
						// A batch without an execution id gets a random UUID so getRunFor still
						// has a key for it.
						if (results.executionId == null) {
							results.executionId = UUID.randomUUID().toString();
						}
						root.syncTestResults(results);
						notifyTestsChanged(ITestManagerListener.ChangeType.TESTS_RESULTS);
						// Passing the batch through testsResults also registers a run for it and
						// may start a local launch.
						testsResults(results);
					});
					service.getLaunchTestIDs().thenAccept(testIds -> {
						// Only IDs that resolve in the freshly synced tree get a run
						// configuration; unknown IDs are skipped.
						for (String id : testIds) {
							TestElement test = root.getTestByID(id);
							if (test == null)
								continue;
							createLaunchFor(test);
						}
					});
				});
			}
		};
		// The initial sync runs later through DeferredTask rather than inside connect itself.
		initTask.schedule(100);
	}

	/**
	 * Run a list of test ids
	 *
	 * @param testIds List of the test ids to run
	 */

	public CompletableFuture<String> runLaunch(String[] testIds) {
		// Holding the map lock makes id generation, run creation and the request one step with
		// respect to other map users.
		synchronized (launchesByID) {
			if (service == null)
				throw new IllegalStateException();
			// The id has the form "<millis>-<suffix>".
			String executionId = System.currentTimeMillis() + "-" + random.nextString();
			TestRun run = getRunFor(executionId);
			// A run requested here clears needsLaunch, so the automatic local launch that
			// remote-initiated runs get is skipped. testId takes the first id, so an empty array
			// throws ArrayIndexOutOfBoundsException.
			if (!run.queuedPromise.isDone()) {
				run.needsLaunch = false;
				run.testId = testIds[0];
				TestRunRequest request = new TestRunRequest();
				request.testIDs = testIds;
				request.executionId = executionId;
				service.runTests(request);
			}
			// Completes with the execution id on testsQueued, or with null on rejection or local
			// termination.
			return run.queuedPromise;
		}
	}

	public void testsQueued(String executionId, String[] testIds) {
		TestRun run = getRunFor(executionId);
		run.queuedPromise.complete(executionId);
		root.enqueued(testIds);
		notifyTestsChanged(ITestManagerListener.ChangeType.TESTS_ENQUEUED);
		// For a run started elsewhere, the launch target is a single root among the queued IDs or,
		// failing that, a shared collapsed parent. With neither, launching is abandoned for this
		// run.
		if (run.needsLaunch) {
			String rootTestID = getSingleRootTest(testIds);
			if (rootTestID == null)
				rootTestID = getTargetSingleParent(testIds);
			if (rootTestID != null) {
				run.testId = rootTestID;
				startLaunchForRemote(run);
			} else {
				run.needsLaunch = false;
			}
		}
		// Chaining delays delivery until the execution state exists. Catching inside the stage
		// keeps one failing callback from completing the chain exceptionally, which would skip
		// every later stage.
		run.eventsQueue = run.eventsQueue.thenApply(s -> {
			try {
				s.testRunQueued(testIds);
			} catch (Throwable t) {
				CodeTogetherCore.log(t);
			}
			return s;
		});
	}

	public void testsStarted(String executionId, String[] testIds) {
		TestRun run = getRunFor(executionId);
		root.started(testIds);
		notifyTestsChanged(ITestManagerListener.ChangeType.TESTS_STARTED);
		run.eventsQueue = run.eventsQueue.thenApply(s -> {
			try {
				s.testRunStarted(testIds);
			} catch (Throwable t) {
				CodeTogetherCore.log(t);
			}
			return s;
		});
	}

	/**
	 * Applies a results batch to the tree and to the run. It may be the first event seen for a
	 * run, so it can also trigger the automatic launch.
	 */
	public void testsResults(TestResults results) {
		TestRun run = getRunFor(results.executionId);
		root.syncTestResults(results);
		notifyTestsChanged(ITestManagerListener.ChangeType.TESTS_RESULTS);
		if (run.needsLaunch) {
			// The IDs are taken from the result entries. getSingleRootTest sorts this array in
			// place.
			String[] testIds = results.results.stream().map(r -> r.testId).toArray(String[]::new);
			String rootTestID = getSingleRootTest(testIds);
			if (rootTestID == null)
				rootTestID = getTargetSingleParent(testIds);
			if (rootTestID != null) {
				run.testId = rootTestID;
				startLaunchForRemote(run);
			} else {
				run.needsLaunch = false;
			}
		}
		run.eventsQueue = run.eventsQueue.thenApply(s -> {
			try {
				s.testsFinished(results);
				// The final batch ends the local state and drops the run from the map. A later
				// event with the same id would therefore create a fresh TestRun.
				if (!results.stillRunning) {
					run.completed = true;
					run.terminateLocally();
					launchesByID.remove(results.executionId);
				}
			} catch (Throwable t) {
				CodeTogetherCore.log(t);
			}
			return s;
		});
	}

	public void testsDiscovered(TestsDiscovered discoveredTests) {
		// An empty list leaves the existing tree untouched.
		if (discoveredTests.allExposedTests.length > 0) {
			root.syncTestElements(discoveredTests.allExposedTests);
			notifyTestsChanged(ITestManagerListener.ChangeType.TESTS_CHANGED);
		}
	}

	public void testsRunRejected(String executionId) {
		TestRun run = getRunFor(executionId);
		// Completing with null lets runLaunch callers see the rejection instead of waiting
		// forever.
		run.queuedPromise.complete(null);
	}

	public void testsConsole(String executionId, String consoleId) {
		TestRun run = getRunFor(executionId);
		// Recorded so isTestConsole can claim this console for the run.
		run.consoleIds.add(consoleId);
	}

	protected void executionStarted(String executionId, TestExecutionState state) {
		TestRun run = getRunFor(executionId);
		// Completing the state releases every event already chained on the run's eventsQueue.
		run.state.complete(state);
	}

	protected void notifyTestsChanged(ITestManagerListener.ChangeType type) {
		// Listeners are called on the RPC worker pool, not on the thread that reported the change.
		RpcWorkerPool.getInstance().add(() -> {
			synchronized (listeners) {
				for (ITestManagerListener next : listeners) {
					next.testsChanged(type);
				}
			}
		});
	}

	/**
	 * True if any live run has recorded this console id. Otherwise it falls back to the title: it
	 * must start with "Launch", contain "Test" and end with the run's test label or label plus
	 * "()". For example, "Launch Test foo()" matches the label "foo".
	 */
	public boolean isTestConsole(String consoleId, String title) {
		synchronized (launchesByID) {
			return launchesByID.values().stream().anyMatch(run -> {
				if (run.consoleIds.contains(consoleId))
					return true;
				if (title.contains("Test") && title.startsWith("Launch")) {
					TestElement test = root.getTestByID(run.testId);
					if (test == null)
						return false;
					String label = test.getDefinition().label;
					return (title.endsWith(label) || title.endsWith(label + "()"));
				}
				return false;
			});
		}
	}

	public void addListener(ITestManagerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ITestManagerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The get-or-create step runs under the map lock, so concurrent events for one id share a
	 * single TestRun.
	 */
	private TestRun getRunFor(String executionId) {
		synchronized (launchesByID) {
			TestRun run = launchesByID.get(executionId);
			if (run == null) {
				run = new TestRun();
				run.executionId = executionId;
				launchesByID.put(executionId, run);
			}
			return run;
		}
	}

	/**
	 * needsLaunch is cleared before the configuration is looked up, so a failed launch is not
	 * retried for this run. Nothing happens if testId does not resolve in the tree.
	 */
	private void startLaunchForRemote(TestRun run) {
		TestElement testLaunched = root.getTestByID(run.testId);
		if (testLaunched != null) {
			run.needsLaunch = false;
			@Nullable RunnerAndConfigurationSettings settings = getOrCreateLaunchFor(testLaunched);
			if (settings == null)
				return;
			Executor executor = DefaultRunExecutor.getRunExecutorInstance();
			try {
				ExecutionEnvironmentBuilder builder = ExecutionEnvironmentBuilder.create(executor, settings);
				ExecutionEnvironment env = builder.contentToReuse(null).dataContext(null)
						.activeTarget().build();
				TestRunConfiguration testRunProfile = (TestRunConfiguration) env.getRunProfile();
				// The producer is keyed by this environment's execution id. That way the
				// configuration builds a TestExecutionState bound to the remote execution id of
				// this run.
				long envExecId = env.assignNewExecutionId();
				testRunProfile.registerStateProducer(envExecId,
						(runConfig, session) -> new TestExecutionState(runConfig, session, run.executionId));
				// The last argument is false because the environment already has the execution id
				// assigned above, which the registered producer depends on.
				ProgramRunnerUtil.executeConfiguration(env, true, false);
			} catch (ExecutionException e) {
				CodeTogetherCore.log(e);
			}

		}
	}

	/**
	 * Reuses the first TestRunConfiguration whose only test has the same id, and otherwise creates
	 * one. Any exception, including a failed cast, yields null, and the caller then skips the
	 * launch.
	 */
	@Nullable
	private RunnerAndConfigurationSettings getOrCreateLaunchFor(TestElement test) {
		RunManager runManager = RunManager.getInstance(project);
		try {
			Optional<RunnerAndConfigurationSettings> match = runManager
					.getConfigurationSettingsList(TestRunConfigurationType.class).stream().filter(settings -> {
						@NotNull
						RunConfiguration config = settings.getConfiguration();
						TestRunConfiguration testConfig = (TestRunConfiguration) config;
						Test[] tests = testConfig.getTests();
						if (tests == null || tests.length != 1)
							return false;
						return tests[0] != null && Objects.equals(tests[0].id, test.getId());
					}).findFirst();
			return match.orElseGet(() -> createLaunchFor(test));
		} catch (Exception e) {
			// ignore
			return null;
		}
	}

	/**
	 * Creates a configuration named after the test label that holds just this definition. It is
	 * registered with RunManager so getOrCreateLaunchFor finds it next time.
	 */
	private RunnerAndConfigurationSettings createLaunchFor(TestElement test) {
		RunManager runManager = RunManager.getInstance(project);
		RunnerAndConfigurationSettings settings = runManager.createConfiguration(test.getTestName(),
				TestRunConfigurationType.class);
		((TestRunConfiguration) settings.getConfiguration()).setTests(new Test[] { test.getDefinition() });
		runManager.addConfiguration(settings);
		return settings;
	}

	/**
	 * Sorts the array in place, shorter IDs first and then alphabetically. The first id becomes
	 * the root, and each later known id must have a parent already seen; the first one that does
	 * not is a second root, which yields null. For example, ids "a", "a.b", "a.b.c" that nest as
	 * parent and child give "a". An empty array also gives null.
	 */
	private String getSingleRootTest(String[] testIds) {
		Arrays.sort(testIds, (a, b) -> {
			if (a.length() < b.length())
				return -1;
			if (a.length() > b.length())
				return 1;
			return a.compareTo(b);
		});
		Set<String> startedRoots = new HashSet<>();
		Set<String> parentsToIgnore = new HashSet<>();
		for (String next : testIds) {
			if (startedRoots.isEmpty()) {
				startedRoots.add(next);
				parentsToIgnore.add(next);
			} else {
				TestElement test = root.getTestByID(next);
				if (test == null)
					continue;
				String parentId = test.getParent().getId();
				if (!parentsToIgnore.contains(parentId)) {
					startedRoots.add(next);
					break;
				}
				parentsToIgnore.add(test.getId());
			}
		}
		return (startedRoots.size() != 1 ? null : startedRoots.iterator().next());
	}

	/**
	 * For each test, it climbs from the parent through ancestors that have exactly one child,
	 * stopping at a node with several children or one with no parent. Every test must land on the
	 * same node, and that node's child count must equal testIds.length. For example, methods m1
	 * and m2 of a class with exactly those two methods give the class.
	 */
	private String getTargetSingleParent(String[] testIds) {
		TestElement commonParent = null;
		for (String testId : testIds) {
			TestElement testElement = root.getTestByID(testId);
			if (testElement == null || testElement.getParent() == null)
				continue;
			String parentId = testElement.getParent().getId();
			TestElement parentElement = root.getTestByID(parentId);
			while (parentElement.getChildren().size() == 1 && parentElement.getParent() != null) {
				parentId = parentElement.getParent().getId();
				parentElement = root.getTestByID(parentId);
			}
			if (commonParent == null) {
				commonParent = parentElement;
			} else if (!commonParent.getId().equals(parentElement.getId())) {
				commonParent = null;
				break;
			}
		}
		if (commonParent == null || commonParent.getChildren().size() != testIds.length)
			return null;
		return commonParent.getId();
	}

	/**
	 * Per-execution state that links remote events, the local execution state and local
	 * termination.
	 */
	private class TestRun {

		boolean completed = false;

		String testId;

		final Set<String> consoleIds = new HashSet<>();

		boolean needsLaunch = true;

		final CompletableFuture<TestExecutionState> state = new CompletableFuture<>();

		/**
		 * An identity stage on state, so the events chained later run only after state completes.
		 */
		CompletableFuture<TestExecutionState> eventsQueue = state.thenApply(s -> s);

		String executionId;

		public boolean terminated;

		public final CompletableFuture<String> queuedPromise = new CompletableFuture<>();

		private final Object lock = new Object();

		TestRun() {
			// Once the local process is known, stopping it locally asks the service to cancel the
			// remote run. This happens only if the project's session connection has run
			// permission.
			this.state.thenAccept(s -> {
				// find whether the test got terminated locally
				ProcessHandler processHandler = s.getProcessHandler();
				if (processHandler == null)
					return;
				processHandler.addProcessListener(new ProcessAdapter() {
					@Override
					public void processTerminated(@NotNull ProcessEvent event) {
						// The lock and the terminated flag make local termination act at most
						// once, whichever of this listener or terminateLocally gets there first.
						synchronized (lock) {
							if (terminated)
								return;
							terminated = true;
							String toCancel = null;
							if (executionId != null) {
								toCancel = executionId;
							} else if (queuedPromise.isDone()) {
								toCancel = queuedPromise.getNow(null);
							} else {
								// With no execution id known, the pending runLaunch caller is
								// released with null instead.
								queuedPromise.complete(null);
							}
							if (toCancel != null) {
								String fToCancel = toCancel;
								ClSessionManager.getInstance().getFor(project).ifPresent(session -> {
									IClBackendConnection connection = session.clientService.getConnection();
									if (connection == null || !connection.getPermissions().canRun())
										return;
									service.cancelTestsRun(fToCancel);
								});
							}
						}
					}
				});
			});
		}

		/**
		 * Runs on the final results batch. It releases any pending promise with null and tells the
		 * state the run ended. Setting terminated stops the later process-exit listener from
		 * sending a cancel.
		 */
		public void terminateLocally() {
			synchronized (lock) {
				if (terminated)
					return;
				if (!queuedPromise.isDone()) {
					queuedPromise.complete(null);
				}
				if (state.isDone()) {
					TestExecutionState s = state.getNow(null);
					if (s != null) {
						s.testRunEnded();
					}
				}
				terminated = true;
			}
		}

	}

}
