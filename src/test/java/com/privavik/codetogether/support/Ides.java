package com.privavik.codetogether.support;

import javax.swing.SwingUtilities;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assumptions;

import com.intellij.idea.Main;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.relayserver.ReplacementServer;

/**
 * Test support: the replacement server on a free local port, projects opened by the stand-in host's start, actions
 * performed as the user would, and the user's answers to dialogs. Host and participant run in this one JVM.
 */
public final class Ides {
	/**
	 * Started once per JVM and shared by every test of the class.
	 */
	private static ReplacementServer server;
	/**
	 * Makes each project folder unique: two calls with "run" give run-1, then run-2.
	 */
	private static final AtomicInteger projects = new AtomicInteger();
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	private static final String INVITE = "com.privavik.codetogether.ui.action.InviteUserAction";

	private Ides() {
	}

	/** The replacement server, started once; both sides reach it through the backend URL setting. */
	public static synchronized ReplacementServer server() throws IOException {
		if (server == null) {
			Path home = Paths.get(System.getProperty("user.home")); // where the settings files go
			if (Files.isDirectory(home)) { // each test class has its own JVM (plugin/pom.xml) and starts with no settings
				try (Stream<Path> files = Files.walk(home)) {
					// Reverse order deletes children before their folders, so each folder is empty
					// when deleted; the home folder itself stays.
					files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(home)).forEach(p -> p.toFile().delete());
				}
			}
			Files.createDirectories(home);
			// Port 0 lets the system choose a free port.
			server = new ReplacementServer(0);
			server.start();
			// Written only after the wipe above, so it survives.
			SettingsService.getInstance().storePrefToFile("codetogether.backend.url", server.getBaseURL());
		}
		return server;
	}

	/**
	 * Waits until the server has the host's session set up (the host answered setupConnection): asked as a joiner
	 * asks, through the session details.
	 */
	public static void awaitHostedSession(String uuid) {
		HttpClient client = HttpClient.newHttpClient();
		waitUntil(() -> {
			try {
				HttpRequest request = HttpRequest.newBuilder(URI.create(server().getBaseURL() + "/ct-session-details"))
						.POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + uuid + "\"}")).build();
				// Any status other than 200, or an IOException, counts as not ready yet and is
				// asked again.
				return client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode() == 200;
			} catch (IOException e) {
				return false;
			} catch (InterruptedException e) {
				// Keeps the interrupt flag; await then stops and fails.
				Thread.currentThread().interrupt();
				return false;
			}
		}, "the server to have session " + uuid);
	}

	/**
	 * Starts hosting from the Start Session action with the start dialog's choices (buttons pressed before Start), and
	 * copies the invite link to the clipboard, where the Join Session dialog of a guest's IDE finds it.
	 */
	public static Session host(Project project, String... choices) throws Exception {
		perform(project, START);
		awaitDialog("Start CodeTogether Session");
		for (String choice : choices) {
			press(choice);
		}
		press("Start");
		waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
		Session session = SessionManager.getInstance().getFor(project).get();
		awaitHostedSession(session.uuid);
		// Invite is performed only once the server has the session.
		if (!perform(project, INVITE).get(10, TimeUnit.SECONDS)) {
			throw new AssertionError("Invite was not performed");
		}
		awaitDialog("Invite URL Copied");
		press("OK");
		return session;
	}

	/** The plug-in's dialogs and tool windows are real windows: these tests need a display. */
	public static void assumeDisplay() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under Xvfb)");
	}

	/** A new folder with one file, opened as a project by the stand-in host's start. */
	public static Project openProject(String name) throws Exception {
		Path dir = Paths.get("target", "test-projects", name + "-" + projects.incrementAndGet()).toAbsolutePath();
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("Hello.txt"), "Hello from " + name + "\n");
		return Main.openProject(dir);
	}

	/**
	 * Performs the action in the project's window once its update shows it, on its own thread; completes with
	 * whether it ran.
	 */
	public static CompletableFuture<Boolean> perform(Project project, String actionId) {
		waitUntil(() -> isShown(project, actionId), actionId + " to be shown");
		// Runs off the caller's thread, so a dialog the action opens does not block the caller,
		// which goes on to answer it.
		return CompletableFuture.supplyAsync(
				() -> ActionManager.getInstance().performAction(actionId, Main.dataContext(project), "Test"));
	}

	/** Whether the action's update shows it enabled in the project's window, as a menu would. */
	public static boolean isShown(Project project, String actionId) {
		AnAction action = ActionManager.getInstance().getAction(actionId);
		AnActionEvent event = AnActionEvent.createFromDataContext("Test", action.getTemplatePresentation().clone(),
				Main.dataContext(project));
		try {
			// Actions are updated on the Swing event thread.
			SwingUtilities.invokeAndWait(() -> action.update(event));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return event.getPresentation().isEnabledAndVisible();
	}

	/** Waits for an open dialog whose title contains the text. */
	public static DialogWrapper awaitDialog(String title) {
		return await(() -> DialogWrapper.getOpenDialogs().stream()
				.filter(d -> d.getTitle() != null && d.getTitle().contains(title)).findFirst(), "dialog " + title);
	}

	/** Clicks a button of the open dialogs, as the user would. */
	public static void press(String button) throws Exception {
		waitUntil(() -> {
			try {
				// false means the button is not there yet and is tried again.
				return Main.pressButton(button);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}, "button " + button);
	}

	public static List<DialogWrapper> openDialogs() {
		return DialogWrapper.getOpenDialogs();
	}

	public static void waitUntil(BooleanSupplier condition, String what) {
		await(() -> condition.getAsBoolean() ? Optional.of(Boolean.TRUE) : Optional.empty(), what);
	}

	/**
	 * Polls every 50 ms for up to 30 s; an interrupt ends the wait early with the same
	 * AssertionError.
	 */
	public static <T> T await(Supplier<Optional<T>> probe, String what) {
		long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
		while (System.nanoTime() < end) {
			Optional<T> value = probe.get();
			if (value.isPresent()) {
				return value.get();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
