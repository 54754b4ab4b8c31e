/*
 * Tracks the tests found in project files and passes them to a test event service. Files reported
 * by the file-system listener are queued, debounced by a deferred task, and parsed by a test
 * detector into handler lists keyed by document URI. When a file's list changes, the whole test
 * set is rebuilt into a parent/child graph with a root search, and the emitter and registered
 * listeners are notified. Run requests look up a handler by id, build or reuse an IDE run
 * configuration for its element, and map the IDE execution id back to the caller's execution id.
 * Most methods rely on the emitter, session and detector that connected sets.
 */
package com.privavik.codetogether.test;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IFileSystem;
import com.privavik.codetogether.apis.ITestEventService;
import com.privavik.codetogether.apis.structs.Test;
import com.privavik.codetogether.apis.structs.TestResults;
import com.privavik.codetogether.apis.structs.TestsDiscovered;
import com.privavik.codetogether.services.FileSystem;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.ConfigurationFromContext;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.ide.DataManager;
import com.intellij.ide.macro.MacroManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestsMonitor implements FileSystem.FileSystemListener {

	private ITestEventService emitter;
	private IFileSystem fileSystem;
	private Session session;
	private boolean connected = false;
	/**
	 * Files scheduled before connected are only collected here. connected replays them, and
	 * disconnected drops them.
	 */
	private final Set<VirtualFile> toSendAfterConnected = new HashSet();
	/**
	 * ResolveTestMarkers switches to this timer on every schedule call.
	 */
	private final Timer codeLensDeferredTimer = new Timer("Tests Monitor Timer");
	private final ResolveTestMarkers testMarkerResolver = new ResolveTestMarkers();
	protected IBackendConnection connection;
	/**
	 * Test handlers per document URI, guarded by synchronizing on this map. connected stores the
	 * detector's root here as a one-element list.
	 */
	private final Map<String, List<TestHandler>> testsTable = new HashMap();
	/**
	 * The key under which wrapContext saves the element/context pair into the synthetic data
	 * context.
	 */
	public static final Key<Pair<PsiElement, MyDataContext>> LOCATION_WRAPPER = Key.create("LOCATION_WRAPPER");
	public static final Key<Module> MODULE_KEY = Key.create("module");
	private TestTreeGraph testTreeGraph;
	private TreeGraphSearch rootSearcher;
	/**
	 * Guards testTreeGraph and rootSearcher so that a reader never sees a graph paired with a
	 * searcher built from another graph.
	 */
	private final Object GRAPH_MUTEX = new Object();
	private final List<ITestsDiscoveredListener> listeners = new ArrayList();

	private TestDetector testDetector;
	private final Timer localTimer = new Timer();
	/**
	 * Maps an IDE execution environment id to the caller's execution id. executeConfiguration
	 * fills it and popExecutionId drains it.
	 */
	private final Map<Long, String> executionMapping = new HashMap();

	public TestsMonitor(IBackendConnection connection) {
		this.connection = connection;
	}

	/**
	 * The detector is created before the queued files are replayed, because a replayed file now
	 * passes the connected check and is parsed by readTestsFromFile through the detector. The
	 * queue is copied and cleared first, so rescheduling does not add to the set being read.
	 */
	public void connected(ITestEventService emitter, IFileSystem fileSystem, Session session) {
		connected = true;
		this.emitter = emitter;
		this.fileSystem = fileSystem;
		this.session = session;
		this.fileSystem.addFileSystemListener(this);
		this.session.testManager.setTestMonitor(this);

		testDetector = new TestDetector(session, this);

		VirtualFile[] toValidate = toSendAfterConnected.toArray(new VirtualFile[0]);
		toSendAfterConnected.clear();
		for (VirtualFile file : toValidate) {
			scheduleFileForMarkers(file);
		}

		Pair<String, TestHandler> rootHandler = testDetector.getRoot();
		testsTable.put(rootHandler.first, Collections.singletonList(rootHandler.second));
	}

	public void contentResolved(VirtualFile file, boolean hasEditor) {
		scheduleFileForMarkers(file);
	}

	public void scheduleFileForMarkers(VirtualFile file) {
		scheduleFileForMarkers(file, ResolveTestMarkers.DEFAULT_DELAY);
	}

	/**
	 * Before connection the file is only remembered, and its delay is lost because the replay uses
	 * the default delay. Files that the session's modules report as external are never parsed.
	 */
	public void scheduleFileForMarkers(VirtualFile file, int delay) {
		if (!connected) {
			toSendAfterConnected.add(file);
			return;
		}
		if (session.modules.isExternal(file)) {
			return;
		}
		testMarkerResolver.schedule(file, delay);
	}

	public void disconnected() {
		connected = false;
		toSendAfterConnected.clear();
		fileSystem.removeFileSystemListener(this);
	}

	public TestTreeGraph getTestTreeGraph() {
		synchronized (GRAPH_MUTEX) {
			return testTreeGraph;
		}
	}

	public TreeGraphSearch getRootSearcher() {
		synchronized (GRAPH_MUTEX) {
			return rootSearcher;
		}
	}

	/**
	 * A test matches on its exact id, or when the requested id continues a known id after a '$'.
	 * For example, a known id "A.m" matches "A.m$1" but not "A.mx". findAny may return any one of
	 * several matches.
	 */
	public TestHandler getTest(String uri, String id) {
		synchronized (testsTable) {
			List<TestHandler> tests = testsTable.get(uri);
			if (tests == null) {
				return null;
			}
			return tests.stream().filter(next -> {
				if (next.test.id.equals(id)) {
					return true;
				}
				// ids that extend a known test id after a '$' belong to that test
				if (id.startsWith(next.test.id)) {
					String suffix = id.substring(next.test.id.length());
					if (suffix.startsWith("$")) {
						return true;
					}
				}
				return false;
			}).findAny().orElse(null);
		}
	}

	/**
	 * Searches every URI for an exact id only, with no '$' matching. It returns the first hit in
	 * map iteration order, or null.
	 */
	public TestHandler getTest(String testId) {
		synchronized (testsTable) {
			for (Map.Entry<String, List<TestHandler>> entry : testsTable.entrySet()) {
				for (TestHandler test : entry.getValue()) {
					if (test.test.id.equals(testId)) {
						return test;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns a new flattened list of the tests, so callers do not hold the table lock while they
	 * use it.
	 */
	public List<Test> getTests() {
		synchronized (testsTable) {
			return testsTable.values().stream().flatMap(Collection::stream)
					.map(next -> next.test).collect(Collectors.toCollection(LinkedList::new));
		}
	}

	@Nullable
	public TestHandler getTestForProxy(@NotNull final SMTestProxy test, GlobalSearchScope searchScope) {
		// Inside a read action, this resolves the proxy's location, turns its file into a URI and
		// asks the detector for the id. It then uses the URI-scoped lookup with '$' matching. It
		// gives null when there is no location or no URI.
		return ReadAction.compute(() -> {
			Location<?> location = test.getLocation(session.project, searchScope);
			if (location == null) {
				return null;
			}
			PsiElement psiElement = location.getPsiElement();
			String uri = session.modules.toURI(location.getVirtualFile());
			if(uri==null){return null;}
			String id = testDetector.getTestId(uri, psiElement);
			return getTest(uri, id);
		});
	}

	/**
	 * Does nothing when there are no results. Root test ids pass through a set, so duplicates are
	 * queued once. The started list keeps only result entries whose id equals the handler's id,
	 * duplicates included: results for "a", "b", "a" with handler "a" send ["a", "a"].
	 */
	public void testStarted(TestResults results, TestHandler test, Test[] rootTest) {
		if (results == null || results.results == null || results.results.isEmpty()) {
			return;
		}
		if (rootTest != null) {
			Set<String> queuedTests = new HashSet();
			for (Test nextTest : rootTest) {
				queuedTests.add(nextTest.id);
			}
			emitter.testsQueued(results.executionId, queuedTests.toArray(new String[0]));
		}
		emitter.testsStarted(results.executionId,
				results.results.stream().filter(next -> next.testId.equals(test.test.id))
						.map(nextTest -> nextTest.testId)
						.toArray(String[]::new));
	}

	public void testStarted(String executionId, Test test) {
		String[] testIds = { test.id };
		emitter.testsStarted(executionId, testIds);
	}

	public void sendResults(TestResults results) {
		emitter.testsResults(results);
	}

	/**
	 * Finds the handler by exact id and wraps its PSI element in a synthetic data context. A run
	 * configuration that already matches the context is preferred. Otherwise one is created only
	 * when exactly one producer offers it; with zero or several producers nothing runs and nothing
	 * is sent. The call is ignored when not connected or when the id is unknown.
	 */
	public void runTest(String testId, String executionId) {
		if (!connected) {
			return;
		}
		TestHandler testHandler;
		synchronized (testsTable) {
			testHandler = testsTable.values().stream().flatMap(Collection::stream)
					.filter(next -> next.test.id.equals(testId)).findAny().orElse(null);
		}
		if (testHandler != null) {
			DataContext dataContext = wrapContext(testHandler.element);
			MacroManager.getInstance().cacheMacrosPreview(dataContext);
			ConfigurationContext context = ConfigurationContext.getFromContext(dataContext);
			AtomicReference<RunnerAndConfigurationSettings> existingRef = new AtomicReference();
			// The runnable runs on the calling thread. It only wraps findExisting in the read
			// action that findExisting needs.
			Runnable runnable = () -> ApplicationManager.getApplication()
					.runReadAction((Runnable) () -> existingRef.set(context.findExisting()));
			runnable.run();
			RunnerAndConfigurationSettings existing = existingRef.get();
			if (existing == null) {
				AtomicReference<List<ConfigurationFromContext>> producersRef = new AtomicReference();
				runnable = () -> ApplicationManager.getApplication()
						.runReadAction((Runnable) () -> producersRef.set(getConfigurationsFromContext(context)));
				runnable.run();
				List<ConfigurationFromContext> producers = producersRef.get();
				if (producers != null && producers.size() == 1) {
					launchFromContext(producers.get(0), context, executionId);
				}
			} else {
				// Execution is handed off asynchronously through UIUtils.readInUIAsync.
				UIUtils.readInUIAsync(() -> executeConfiguration(executionId, existing));
			}
		}
	}

	public void sendQueuedTests(String executionId, Collection<String> tests) {
		emitter.testsQueued(executionId, tests.toArray(new String[0]));
	}

	public void sendTestConsole(String executionId, String consoleId) {
		emitter.testsConsole(executionId, consoleId);
	}

	public void sendRejected(String executionId) {
		emitter.testsRunRejected(executionId);
	}

	/**
	 * Removes the mapping as it returns it, so each IDE execution id resolves once. Later calls
	 * and unknown ids give null.
	 */
	@Nullable
	public String popExecutionId(long envExecutionId) {
		return executionMapping.remove(envExecutionId);
	}

	/**
	 * The generated settings are set on the context before onFirstRun, and the callback of
	 * onFirstRun executes those same settings.
	 */
	private void launchFromContext(ConfigurationFromContext configurationFromContext, ConfigurationContext context, @NotNull String executionId) {
		RunnerAndConfigurationSettings configurationSettings = configurationFromContext.getConfigurationSettings();
		context.setConfiguration(configurationSettings);
		UIUtils.readInUIAsync(() -> configurationFromContext.onFirstRun(context,
				() -> executeConfiguration(executionId, configurationSettings)));
	}

	/**
	 * Registers the configuration's unique id with the session's run manager, then builds an
	 * environment with no content to reuse and no data context. The fresh execution id is sent as
	 * the console id and mapped before ProgramRunnerUtil is called, so the entry already exists
	 * when the run starts. An ExecutionException is only logged, and no rejection is sent.
	 */
	private void executeConfiguration(String executionId, RunnerAndConfigurationSettings settings) {
		Executor executor = DefaultRunExecutor.getRunExecutorInstance();
		try {
			session.runManager.registerTestConfiguration(settings.getConfiguration().getUniqueID());
			ExecutionEnvironmentBuilder builder = ExecutionEnvironmentBuilder.create(executor, settings);
			ExecutionEnvironment env = builder.contentToReuse(null).dataContext((DataContext) null).activeTarget()
					.build();
			long envExecId = env.assignNewExecutionId();
			sendTestConsole(executionId, Long.toString(envExecId));
			executionMapping.put(envExecId, executionId);
			ProgramRunnerUtil.executeConfiguration(env, true, false);
		} catch (ExecutionException e) {
			CodeTogetherCore.log(e);
		}

	}

	/**
	 * Saves the element/context pair and the element's module, found inside a read action, as user
	 * data on the synthetic context.
	 */
	@NotNull
	private DataContext wrapContext(PsiElement myElement) {
		MyDataContext context = new MyDataContext(myElement);
		Pair<PsiElement, MyDataContext> pair = Pair.pair(myElement, context);
		DataManager.getInstance().saveInDataContext(context, LOCATION_WRAPPER, pair);
		Module module = ReadAction.compute(() -> ModuleUtilCore.findModuleForPsiElement(myElement));
		DataManager.getInstance().saveInDataContext(context, MODULE_KEY, module);
		return (DataContext) pair.second;
	}

	/**
	 * Returns a copy of the producer list. Any exception is logged and becomes an empty list,
	 * which runTest treats as no producer.
	 */
	@NotNull
	private List<ConfigurationFromContext> getConfigurationsFromContext(ConfigurationContext context) {
		try {
			List<ConfigurationFromContext> fromContext = context.getConfigurationsFromContext();
			if (fromContext != null) {
				return new ArrayList(fromContext);
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
		return Collections.emptyList();
	}

	public void addListener(ITestsDiscoveredListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(ITestsDiscoveredListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Uses the global exact-id search, unlike getTestForProxy, which uses the URI-scoped lookup
	 * with '$' matching.
	 */
	@Nullable
	public TestHandler getTestForElement(String uri, PsiElement element) {
		String testId = testDetector.getTestId(uri, element);
		return getTest(testId);
	}

	/**
	 * A data context that answers only location and module queries for one PSI element and returns
	 * null for anything else. Each lookup runs synchronously inside a read action.
	 */
	private static class MyDataContext extends UserDataHolderBase implements DataContext {
		private final PsiElement myElement;

		MyDataContext(PsiElement myElement) {
			this.myElement = myElement;
		}

		@Nullable
		public synchronized Object getData(@NotNull @NonNls String dataId) {
			AtomicReference<Object> resultRef = new AtomicReference();
			Runnable runnable = () -> ApplicationManager.getApplication().runReadAction((Runnable) () -> {
				if (Location.DATA_KEY.is(dataId)) {
					// An element that is no longer valid yields a null location instead of a stale
					// one.
					PsiLocation<PsiElement> psiLocation = this.myElement.isValid()
							? new PsiLocation(this.myElement)
							: null;
					resultRef.set(psiLocation);
				}

				// Both module keys resolve to the module of the element.
				if (LangDataKeys.MODULE.is(dataId) || LangDataKeys.MODULE_CONTEXT.is(dataId)) {
					resultRef.set(ModuleUtilCore.findModuleForPsiElement(this.myElement));
				}

			});
			runnable.run();
			return resultRef.get();
		}

	}

	/**
	 * Equality and hash depend only on the test, not on the PSI element. The collection comparison
	 * in readTestsFromFile therefore ignores element changes.
	 */
	public static class TestHandler {
		public final Test test;
		@Nullable
		public final PsiElement element;

		public TestHandler(Test test, @Nullable PsiElement element) {
			this.test = test;
			this.element = element;
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o != null && this.getClass() == o.getClass()) {
				TestsMonitor.TestHandler that = (TestsMonitor.TestHandler) o;
				return this.test.equals(that.test);
			} else {
				return false;
			}
		}

		public int hashCode() {
			return this.test.hashCode();
		}
	}

	/**
	 * A directed graph with one vertex per test in array order, and an edge from parent to child
	 * wherever a child's parentId equals the parent's id. The root is any test with a null
	 * parentId, or null if there is none. With duplicate ids, the later entry wins in the id maps.
	 */
	public static class TestTreeGraph {
		private final int vertices;
		private int edges;
		private final Set<Integer>[] adj;
		private final Map<String, Integer> reverseTable = new HashMap();
		private final Map<Integer, String> table = new HashMap();
		private final Map<String, Test> tests = new HashMap();
		private final Test root;

		TestTreeGraph(Test[] tests) {
			// For tests [r (no parent), a (parent r), b (parent a)], the vertices are 0, 1 and 2,
			// the edges are 0→1 and 1→2, and the root is r.
			this.root = Arrays.stream(tests).filter(test -> test.parentId == null).findAny().orElse(null);
			this.vertices = tests.length;
			this.edges = 0;
			this.adj = new Set[this.vertices];

			int v;
			for (v = 0; v < tests.length; ++v) {
				this.adj[v] = new HashSet();
				this.table.put(v, tests[v].id);
				this.reverseTable.put(tests[v].id, v);
				this.tests.put(tests[v].id, tests[v]);
			}

			// Compares every pair of tests, so n tests cost n² parentId checks.
			for (Test next : tests) {
				for (Test iNext : tests) {
					if (next.id.equals(iNext.parentId)) {
						this.addEdge(getIndexForTest(next), getIndexForTest(iNext));
					}
				}
			}

		}

		public Integer getIndexForTest(Test test) {
			return this.reverseTable.get(test.id);
		}

		public Test getTestForIndex(int index) {
			String testId = this.table.get(index);
			if (testId == null) {
				return null;
			} else {
				return this.tests.get(testId);
			}
		}

		public int getVertices() {
			return this.vertices;
		}

		public int getEdges() {
			return this.edges;
		}

		public Test getRoot() {
			return this.root;
		}

		/**
		 * edges counts calls, not distinct edges, because repeating a pair leaves the set
		 * unchanged but still increments the count.
		 */
		public void addEdge(int v, int w) {
			this.adj[v].add(w);
			++this.edges;
		}

		public Set<Integer> adj(int v) {
			return this.adj[v];
		}
	}

	/**
	 * Debounces file parsing. schedule adds the file to the queue and (re)starts the deferred
	 * task. run moves the queue into running. While any file is still running, a new run returns
	 * at once, and the file that empties running reschedules if more files have been queued.
	 */
	private class ResolveTestMarkers extends DeferredTask {
		private final Set<VirtualFile> queue = new HashSet();
		private final Set<VirtualFile> running = new HashSet();
		public static final int DEFAULT_DELAY = 1500;

		public ResolveTestMarkers() {
			super.overrideTimer(localTimer);
		}

		public void schedule(VirtualFile file, int delay) {
			synchronized (queue) {
				queue.add(file);
			}
			// The constructor sets localTimer, but each schedule call replaces it with
			// codeLensDeferredTimer.
			super.overrideTimer(codeLensDeferredTimer);
			super.schedule(delay);
		}

		protected void run() {
			if (!connected) {
				return;
			}
			synchronized (running) {
				if (!running.isEmpty()) {
					return;
				}
			}

			List<VirtualFile> files;
			synchronized (queue) {
				files = new ArrayList(queue);
				queue.clear();
			}

			synchronized (running) {
				running.addAll(files);
			}

			// An exception on one file is swallowed so that the remaining files of the batch are
			// still processed.
			files.forEach((next) -> {
				try {
					processFile(next);
				} catch (Exception e) {

				}
			});
		}

		/**
		 * Skips a file that was queued again after the drain, because a later run will parse its
		 * newer state. The finally block still removes the file from running.
		 */
		private void processFile(VirtualFile file) {
			try {
				synchronized (queue) {
					if (queue.contains(file)) {
						return;
					}
				}
				readTestsFromFile(file);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				synchronized (running) {
					running.remove(file);
					// Needed because runs started while the batch was busy returned early. Without
					// this reschedule, files queued during the batch would wait for the next
					// outside schedule call.
					if (running.isEmpty() && !queue.isEmpty()) {
						this.schedule(DEFAULT_DELAY);
					}
				}
			}

		}
	}

	/**
	 * Replaces a URI's list only when its contents differ, counting duplicates, with TestHandler
	 * equality deciding what matches. URIs missing from the detector's result keep their old
	 * tests. Any change triggers one broadcast of every test from the session's test manager, sent
	 * while the table lock is still held.
	 */
	public void readTestsFromFile(VirtualFile file) {
		Map<String, List<TestHandler>> testsByUri = testDetector.readTestsFromFile(file);
		synchronized (testsTable) {
			boolean notifyAboutChange = false;
			for (String targetUri : testsByUri.keySet()) {
				List<TestHandler> currentTests = testsTable.computeIfAbsent(targetUri, k -> new ArrayList());
				List<TestHandler> newTests = testsByUri.get(targetUri);
				if (!CollectionUtils.isEqualCollection(currentTests, newTests)) {
					currentTests.clear();
					currentTests.addAll(newTests);
					notifyAboutChange = true;
				}
			}

			if (notifyAboutChange) {
				Test[] allTests = session.testManager.getTests().toArray(new Test[0]);
				TestsDiscovered discovered = new TestsDiscovered();
				discovered.allExposedTests = allTests;
				sendDiscoveredTests(discovered);
			}

		}
	}

	/**
	 * Rebuilds the graph and the searcher from the graph's root under GRAPH_MUTEX. Only then are
	 * the emitter and the listeners notified, with the listener lock held.
	 */
	public void sendDiscoveredTests(TestsDiscovered discovered) {
		synchronized (GRAPH_MUTEX) {
			testTreeGraph = new TestTreeGraph(discovered.allExposedTests);
			rootSearcher = new TreeGraphSearch(testTreeGraph, testTreeGraph.getRoot());
		}
		emitter.testsDiscovered(discovered);
		synchronized (listeners) {
			for (ITestsDiscoveredListener next : listeners) {
				next.testsDiscovered(discovered);
			}
		}
	}

	public interface ITestsDiscoveredListener {
		void testsDiscovered(TestsDiscovered discovered);
	}
}
