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

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.CommandConfigurationType;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import com.privavik.codetogether.idetoide.launch.ClRunConfiguration;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * The host's run configurations (real commands of the stand-in's Command kind) run from a guest in a
 * {@link SecondIde}: the guest sees them, starts one, sees its console and its end, stops a long one.
 */
class RunTest {
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";

	private static SecondIde guestIde;
	private static Session host;

	@BeforeAll
	static void hostWithGuest() throws Exception {
		assumeDisplay();
		server();
		guestIde = new SecondIde();
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		Project project = openProject("run");
		configure(project, "Greet", "sh", "-c", "echo hello from the host; sleep 1");
		configure(project, "Sleep", "sleep", "60");
		configure(project, "Ticker", "sh", "-c", "echo tick; sleep 60");
		ProgramRunnerUtil.executeConfiguration(RunManager.getInstance(project).getAllSettings().get(2),
				DefaultRunExecutor.getRunExecutorInstance()); // running when the guest joins
		host = host(project);
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		guestIde.call(Guest.class, "joined", host.uuid);
	}

	private static void configure(Project project, String name, String... command) {
		RunManager runManager = RunManager.getInstance(project);
		RunnerAndConfigurationSettings settings = runManager.createConfiguration(name, CommandConfigurationType.class);
		((CommandConfigurationType.Configuration) settings.getConfiguration()).setCommand(List.of(command));
		runManager.addConfiguration(settings);
	}

	@AfterAll
	static void end() throws Exception {
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		if (host != null && host.clientService.isConnected()) {
			descriptor(host.project, "Ticker").ifPresent(d -> d.getProcessHandler().destroyProcess());
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			guestIde.call(JoiningTest.Guest.class, "awaitEnded");
		}
	}

	@Test
	void theGuestRunsAHostConfigurationAndSeesItsConsoleAndEnd() throws Exception {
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
		RunContentDescriptor sleep = await(() -> descriptor(host.project, "Sleep"), "the host's run");
		assertTrue(sleep.getProcessHandler().waitFor(10_000), "the host's process ends");
		assertTrue(sleep.getProcessHandler().getExitCode() != 0);
	}

	static Optional<RunContentDescriptor> descriptor(Project project, String name) {
		return RunContentManager.getInstance(project).getAllDescriptors().stream()
				.filter(d -> name.equals(d.getDisplayName())).findFirst();
	}

	// ------------------------------------------------------------------ the guest's side

	/** Runs in the second IDE. */
	public static final class Guest {
		private static String uuid;

		public static void joined(String sessionId) {
			uuid = sessionId;
		}

		private static Project project() {
			return ClSessionManager.getInstance().getFor(uuid).get().project;
		}

		/** The host's configurations in the session project's run list. */
		public static String configurations() {
			RunManager runManager = RunManager.getInstance(project());
			waitUntil(() -> runManager.getAllSettings().size() == 3, "the host's configurations");
			return runManager.getAllSettings().stream().peek(s -> assertTrue(s.getConfiguration() instanceof ClRunConfiguration))
					.map(RunnerAndConfigurationSettings::getName).sorted().toList().toString();
		}

		/** Runs it as the Run action does; its run tab once it shows. */
		private static RunContentDescriptor run(String name) {
			RunManager runManager = RunManager.getInstance(project());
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
			assertTrue(run.getProcessHandler().waitFor(20_000), "the run ends");
			waitUntil(() -> RunContentManager.getInstance(project()).getAllDescriptors().stream()
					.anyMatch(d -> text(d).contains("hello from the host\n")), "the console output");
			return true;
		}

		private static String text(RunContentDescriptor tab) {
			return ((ConsoleViewImpl) tab.getExecutionConsole()).getEditor().getDocument().getText();
		}

		public static void awaitConsole(String title, String text) {
			waitUntil(() -> descriptor(project(), title).map(d -> text(d).startsWith(text)).orElse(false), title);
		}

		/** Stops it as the Stop button does. */
		public static void runAndStop(String name) {
			run(name).getProcessHandler().destroyProcess();
		}
	}
}
