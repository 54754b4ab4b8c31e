package com.privavik.codetogether.run;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.host;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.intellij.execution.Location;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.CommandConfigurationType;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.lineMarker.RunLineMarkerProvider;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.privavik.codetogether.idetoide.launch.ClRunConfiguration;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.test.RunTestLineMarker;
import com.privavik.codetogether.idetoide.test.TestElement;
import com.privavik.codetogether.idetoide.test.TestElement.Status;
import com.privavik.codetogether.idetoide.test.launch.TestRunConfiguration;
import com.privavik.codetogether.idetoide.test.launch.TestRunConfigurationType;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;
import org.wso2.lsp4intellij.contributors.psi.TestPsiElement;

/**
 * The host's run configurations (real commands of the stand-in's Command kind) run from a guest in a
 * {@link SecondIde}: the guest sees them, starts one, sees its console and its end, stops a long one; and the host's
 * tests (shell test functions of the stand-in's CommandTest kind): the guest sees them, runs them from a test
 * configuration or the gutter and gets their results, cancels a run.
 */
@TestMethodOrder(MethodOrderer.MethodName.class) // the host's configurations first, then its tests
class RunTest {
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";

	private static SecondIde guestIde;
	private static Session host;

	@BeforeAll
	static void hostWithGuest() throws Exception {
		assumeDisplay();
		// Must run before any setting is written: on its first call it empties the settings files
		// under the user home, which would also remove the pref stored below.
		server();
		// The guest's IDE, with its own application and sessions, loaded by its own class loader
		// in this JVM.
		guestIde = new SecondIde();
		// Set to "auto" while this class runs and back to "prompt" in end(); the join below
		// presses no button on the host side.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		Project project = openProject("run");
		// One function exits with 0 and one returns 3, so runTests expects one PASSED and one
		// FAILED.
		Files.writeString(Path.of(project.getBasePath(), "checks.sh"), "test_passes() { echo ok; }\ntest_fails() { return 3; }\n");
		// Sleeps 60 s so the run is still going when the guest cancels it.
		Files.writeString(Path.of(project.getBasePath(), "slow.sh"), "test_slow() { sleep 60; }\n");
		configure(project, "Greet", "sh", "-c", "echo hello from the host; sleep 1");
		configure(project, "Sleep", "sleep", "60");
		// Prints once, then stays alive 60 s so it is still running when the guest joins.
		configure(project, "Ticker", "sh", "-c", "echo tick; sleep 60");
		// Index 2 relies on the run list holding just these three in the order they were added,
		// which makes it Ticker.
		ProgramRunnerUtil.executeConfiguration(RunManager.getInstance(project).getAllSettings().get(2),
				DefaultRunExecutor.getRunExecutorInstance()); // running when the guest joins
		// Hosting starts only after the configurations exist and Ticker is running.
		host = host(project);
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		// Hands the session id to the guest side, which every later Guest method uses to find its
		// session.
		guestIde.call(Guest.class, "joined", host.uuid);
		for (String name : List.of("checks.sh", "slow.sh")) // the guest reads them: the host reads their tests
			guestIde.call(Guest.class, "read", host.modules.toURI(LocalFileSystem.getInstance().refreshAndFindFileByPath(project.getBasePath() + "/" + name)));
	}

	/**
	 * Adds a saved Command configuration that runs the given argument list.
	 */
	private static void configure(Project project, String name, String... command) {
		RunManager runManager = RunManager.getInstance(project);
		RunnerAndConfigurationSettings settings = runManager.createConfiguration(name, CommandConfigurationType.class);
		((CommandConfigurationType.Configuration) settings.getConfiguration()).setCommand(List.of(command));
		runManager.addConfiguration(settings);
	}

	@AfterAll
	static void end() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		// host is null if the setup failed before hosting; an unconnected session is not ended.
		if (host != null && host.clientService.isConnected()) {
			// Ticker would still be sleeping; Sleep and test_slow are stopped by their own tests.
			descriptor(host.project, "Ticker").ifPresent(d -> d.getProcessHandler().destroyProcess());
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			guestIde.call(JoiningTest.Guest.class, "awaitEnded");
		}
	}

	@Test
	void theGuestRunsAHostConfigurationAndSeesItsConsoleAndEnd() throws Exception {
		// Sorted names of the guest's three configurations, each with the "Command." prefix.
		assertEquals("[Command.Greet, Command.Sleep, Command.Ticker]", guestIde.call(Guest.class, "configurations"));
		assertTrue((Boolean) guestIde.call(Guest.class, "runToEnd", "Command.Greet"));
	}

	/** A console running on the host when the guest joins shows its text so far (getConsolesContext). */
	@Test
	void theGuestSeesAConsoleRunningWhenItJoined() throws Exception {
		guestIde.call(Guest.class, "awaitConsole", "Ticker", "tick\n");
	}

	@Test
	void theGuestStopsALongRun() throws Exception {
		guestIde.call(Guest.class, "runAndStop", "Command.Sleep");
		// On the host the run tab carries the plain name, without the guest's prefix.
		RunContentDescriptor sleep = await(() -> descriptor(host.project, "Sleep"), "the host's run");
		assertTrue(sleep.getProcessHandler().waitFor(10_000), "the host's process ends");
		// The process was destroyed before its 60 s sleep ended, so it cannot exit with 0.
		assertTrue(sleep.getProcessHandler().getExitCode() != 0);
	}

	/** The host runs a command it did not save as a configuration twice, one run after the other: the guest keeps one tab of it. */
	@Test
	void theHostRerunsACommandAndTheGuestKeepsOneTabOfIt() throws Exception {
		// Never added to the run manager, so only the runs themselves reach the guest.
		RunnerAndConfigurationSettings echo = RunManager.getInstance(host.project).createConfiguration("Echo", CommandConfigurationType.class);
		((CommandConfigurationType.Configuration) echo.getConfiguration()).setCommand(List.of("sh", "-c", "echo once more; sleep 1"));
		for (int i = 0; i < 2; i++) {
			ProgramRunnerUtil.executeConfiguration(echo, DefaultRunExecutor.getRunExecutorInstance());
			// After each run the guest still has exactly one tab titled Echo.
			assertEquals(1L, guestIde.call(Guest.class, "tabsOnceANewOneEnded", "Echo", "once more\n"));
		}
	}

	@Test
	void theParticipantSeesTheHostsTests() throws Exception {
		// The script files are listed along with the functions they hold.
		assertEquals("[checks.sh, slow.sh, test_fails, test_passes, test_slow]", guestIde.call(Guest.class, "tests"));
	}

	/** Run from the guest's test configuration: the host runs the script's tests and the results come back. */
	@Test
	void theParticipantRunsTheHostsTestsAndGetsTheirResults() throws Exception {
		// TreeMap output, so the keys come sorted.
		assertEquals("{test_fails=FAILED, test_passes=PASSED}", guestIde.call(Guest.class, "runTests", "checks.sh"));
	}

	@Test
	void theParticipantCancelsATestRun() throws Exception {
		guestIde.call(Guest.class, "runAndStopTest", "test_slow");
		RunContentDescriptor slow = await(() -> descriptor(host.project, "test_slow"), "the host's test run");
		// Only the end is checked here, not a test status.
		assertTrue(slow.getProcessHandler().waitFor(10_000), "the host's tests end");
	}

	@Test
	void theParticipantRunsAHostTestFromItsGutter() throws Exception {
		String uri = host.modules.toURI(LocalFileSystem.getInstance().findFileByPath(host.project.getBasePath() + "/checks.sh"));
		assertEquals("PASSED", guestIde.call(Guest.class, "runFromGutter", uri, "test_passes"));
	}

	/**
	 * The first run tab with that display name, empty if none shows yet.
	 */
	static Optional<RunContentDescriptor> descriptor(Project project, String name) {
		return descriptors(project, name).findFirst();
	}

	static Stream<RunContentDescriptor> descriptors(Project project, String name) {
		return RunContentManager.getInstance(project).getAllDescriptors().stream()
				.filter(d -> name.equals(d.getDisplayName()));
	}

	// ------------------------------------------------------------------ the guest's side

	/** Runs in the second IDE. */
	public static final class Guest {
		/**
		 * Set by joined() before any other Guest call; it lives in the second IDE's copy of this
		 * class.
		 */
		private static String uuid;

		public static void joined(String sessionId) {
			uuid = sessionId;
		}

		private static Project project() {
			// get() throws if the session has gone.
			return ClSessionManager.getInstance().getFor(uuid).get().project;
		}

		/** The host's configurations in the session project's run list. */
		public static String configurations() {
			RunManager runManager = RunManager.getInstance(project());
			// Only ClRunConfiguration entries count, so the guest's own configurations are left
			// out; three matches the host's three.
			waitUntil(() -> clConfigurations(runManager).size() == 3, "the host's configurations");
			return clConfigurations(runManager).stream().map(RunnerAndConfigurationSettings::getName).sorted().toList().toString();
		}

		private static List<RunnerAndConfigurationSettings> clConfigurations(RunManager runManager) {
			return runManager.getAllSettings().stream().filter(s -> s.getConfiguration() instanceof ClRunConfiguration).toList();
		}

		/** Runs it as the Run action does; its run tab once it shows. */
		private static RunContentDescriptor run(String name) {
			RunManager runManager = RunManager.getInstance(project());
			// Polls because the host's configurations arrive after the join.
			RunnerAndConfigurationSettings settings = await(() -> runManager.getAllSettings().stream()
					.filter(s -> s.getName().equals(name)).findFirst(), name);
			ProgramRunnerUtil.executeConfiguration(settings, DefaultRunExecutor.getRunExecutorInstance());
			return await(() -> descriptor(project(), name), "the run tab of " + name);
		}

		/**
		 * Its run tab ends, and the host's output shows: in that tab once the host bound its console to the run,
		 * else in a tab of the host's console (which comes first is not fixed).
		 */
		public static boolean runToEnd(String name) {
			RunContentDescriptor run = run(name);
			// Allows up to 20 s for the run to end.
			assertTrue(run.getProcessHandler().waitFor(20_000), "the run ends");
			// Any tab counts: the output may appear in the run tab or in a tab of the host's
			// console.
			waitUntil(() -> RunContentManager.getInstance(project()).getAllDescriptors().stream()
					.anyMatch(d -> text(d).contains("hello from the host\n")), "the console output");
			return true;
		}

		private static String text(RunContentDescriptor tab) {
			// A tab whose console is not a ConsoleViewImpl reads as empty, so waits on it keep
			// polling.
			return tab.getExecutionConsole() instanceof ConsoleViewImpl c ? c.getEditor().getDocument().getText() : "";
		}

		public static void awaitConsole(String title, String text) {
			// startsWith leaves room for later output in a console still running.
			waitUntil(() -> descriptor(project(), title).map(d -> text(d).startsWith(text)).orElse(false), title);
		}

		/**
		 * Tabs found by earlier calls; kept across calls so the second run must show a tab not
		 * seen before.
		 */
		private static final Set<RunContentDescriptor> seen = new HashSet<>();

		/** The number of its run tabs once a new one shows the text and the end of its output. */
		public static long tabsOnceANewOneEnded(String title, String text) {
			// Exact text: for "once more\n" the tab must read "once more\n\n\nOutput ended\n".
			waitUntil(() -> descriptors(project(), title).anyMatch(d -> !seen.contains(d) && text(d).equals(text + "\n\nOutput ended\n")), "a new " + title + " ended");
			seen.addAll(descriptors(project(), title).toList());
			return descriptors(project(), title).count();
		}

		private static List<TestElement> all(List<TestElement> tests) {
			// Depth-first, each element before its children.
			return tests.stream().flatMap(t -> Stream.concat(Stream.of(t), all(t.getChildren()).stream())).toList();
		}

		private static Optional<TestElement> test(String name) {
			// Empty until the tree holds a test of that name.
			return all(session().testManager.getRoot().getChildren()).stream().filter(t -> t.getTestName().equals(name)).findFirst();
		}

		private static ClSession session() {
			return ClSessionManager.getInstance().getFor(uuid).get();
		}

		public static void read(String uri) throws Exception {
			session().toFile(uri).contentsToByteArray();
		}

		/** A test configuration of the host's test, as the guest's test tree makes one. */
		private static String configureTest(String name) {
			// Waits for the host's test to reach the guest's tree.
			TestElement test = await(() -> test(name), name);
			RunManager runManager = RunManager.getInstance(project());
			RunnerAndConfigurationSettings settings = runManager.createConfiguration(name, TestRunConfigurationType.class);
			((TestRunConfiguration) settings.getConfiguration()).setTests(new com.privavik.codetogether.apis.structs.Test[] { test.getDefinition() });
			runManager.addConfiguration(settings);
			// Returns the name so it can be passed on to run().
			return name;
		}

		public static void runAndStopTest(String name) {
			run(configureTest(name)).getProcessHandler().destroyProcess();
		}

		/** The labels of the host's tests in the session's test tree. */
		public static String tests() {
			// Waits for tests of both scripts before listing.
			waitUntil(() -> test("test_slow").isPresent() && test("test_fails").isPresent(), "the host's tests");
			return all(session().testManager.getRoot().getChildren()).stream().map(TestElement::getTestName)
					.filter(n -> !n.startsWith("run-")).sorted().toList().toString();
		}

		/** Runs a host test as its test configuration does (Run); its results once its run tab ends. */
		public static String runTests(String name) {
			// Present: configureTest already waited for it.
			TestElement test = test(configureTest(name)).get();
			assertTrue(run(name).getProcessHandler().waitFor(20_000), "the test run ends");
			Map<String, Status> status = new TreeMap<>();
			waitUntil(() -> {
				// Read again on every poll; later statuses overwrite earlier ones.
				test.getChildren().forEach(t -> status.put(t.getTestName(), t.getStatus()));
				// Two entries for the two functions of checks.sh, both in a final state.
				return status.size() == 2 && status.values().stream().allMatch(s -> s == Status.PASSED || s == Status.FAILED);
			}, "the results");
			return status.toString();
		}

		/** Opens the file and clicks the "Run Test" mark in the gutter of the test: its status once its run tab ends. */
		public static String runFromGutter(String uri, String name) throws Exception {
			VirtualFile file = session().toFile(uri);
			file.contentsToByteArray();
			// Editors are opened on the Swing event thread.
			SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(project()).openFile(file, false));
			PsiFile psi = PsiManager.getInstance(project()).findFile(file);
			// Polls until the file's PSI holds the mark; get(0) assumes each mark carries at least
			// one test.
			TestPsiElement mark = await(() -> Arrays.stream(psi.getChildren()).filter(e -> e instanceof TestPsiElement t
					&& t.getTests().get(0).getTestName().equals(name)).map(e -> (TestPsiElement) e).findFirst(), "the gutter mark");
			assertEquals("Run Test", RunLineMarkerProvider.getInstance().getLineMarkerInfo(mark).getLineMarkerTooltip());
			AnAction run = new RunTestLineMarker().getInfo(mark).actions[0];
			// Answers only the Location key; every other key gets null.
			DataContext context = id -> Location.DATA_KEY.is(id) ? new PsiLocation<>(mark) : null;
			SwingUtilities.invokeAndWait(() -> run.actionPerformed(
					AnActionEvent.createFromDataContext("gutter", run.getTemplatePresentation().clone(), context)));
			RunContentDescriptor tab = await(() -> descriptor(project(), name), "the run tab of " + name);
			assertTrue(tab.getProcessHandler().waitFor(20_000), "the test run ends");
			// Closes the file so later tests start without it open.
			SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(project()).closeFile(file));
			return test(name).get().getStatus().name();
		}

		/** Stops it as the Stop button does. */
		public static void runAndStop(String name) {
			run(name).getProcessHandler().destroyProcess();
		}
	}
}
