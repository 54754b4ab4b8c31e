/*
 * UI tests of the CodeTogether tool window, settings page, help actions, hosted-mode dialogs,
 * update announcements, an IDE-variant warning and ABAP activation, each driven through the Swing
 * components a user touches. A guest in a SecondIde runs static methods of the nested Guest or
 * SaasHost classes, or of JoiningTest.Guest. Most tests build a session with hostWithGuest, which
 * stores the host Session in the instance field and sets guestJoined. After each test, end() uses
 * these two to end a still-connected session and let the guest answer its end, and resets the auth
 * preference and backend URL. Actions that may open a modal dialog are dispatched with invokeLater
 * so the test thread stays free to press buttons, and system properties a test sets are cleared in
 * finally blocks.
 */
package com.privavik.codetogether.ui;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.isShown;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.idea.Main;
import com.intellij.notification.Notifications;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.net.HttpConfigurable;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.comms.BackendConnection;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.support.Ides;
import com.privavik.codetogether.ui.IDEClientService.IDEClientStatus;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.editor.EmptyEditor;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.visuals.ClickableImage;
import com.privavik.codetogether.ui.window.PresenceViewNodes;
import com.privavik.relayserver.ReplacementServer;

/**
 * The CodeTogether tool window on both sides, the settings page, the help pages, the display name dialog, the
 * placeholder editor and remote cursors: each from where the user starts it, the guest in a {@link SecondIde}.
 */
class UiTest {
	/**
	 * Preference for the default authorization of joiners; hostWithGuest stores "auto" and end()
	 * restores "prompt" after every test.
	 */
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	/**
	 * Used both to start a session and, through isShown, to wait until the start action is
	 * available.
	 */
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	/**
	 * The guest's activate action; awaitAbapDisabled waits until isShown no longer finds it.
	 */
	private static final String ABAP = "com.privavik.codetogether.idetoide.services.abap.AbapSingleFileActivateAction";
	/**
	 * One guest IDE for the class, created once.
	 */
	private static SecondIde guestIde;
	/**
	 * The current test's host session, or null; end() ends it when still connected, so tests that
	 * end their own session set it back to null.
	 */
	private Session host;
	/**
	 * True while the guest is in the session, so end() lets it answer "Session Ended"; a guest
	 * that has left must not be waited for.
	 */
	private boolean guestJoined;

	@BeforeAll
	static void secondIde() throws Exception {
		assumeDisplay();
		// The server must run before the guest IDE starts and before projects connect to it.
		server();
		guestIde = new SecondIde();
	}

	@AfterEach
	void end() throws Exception {
		// Restores the preferences tests change: hostWithGuest stores "auto", and the settings
		// test saves another backend URL.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		SettingsService.getInstance().storePrefToFile("codetogether.backend.url", server().getBaseURL());
		// Only a connected session is ended here; a test that failed before connecting leaves
		// nothing to end.
		if (host != null && host.clientService.isConnected()) {
			assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
			if (guestJoined) {
				guestIde.call(JoiningTest.Guest.class, "awaitEnded"); // answers its "Session Ended"
			}
		}
		guestJoined = false;
	}

	/** Host and guest see each other in their tool windows; the guest leaves with its "Leave Session" link. */
	@Test
	void toolWindowsShowTheSessionAndTheGuestLeavesFromIt() throws Exception {
		// The guest's participant id, used below to tell when the host no longer sees it.
		String guestId = hostWithGuest();
		// With no file open on either side, the host's selected editor is the placeholder.
		waitUntil(() -> FileEditorManager.getInstance(host.project).getSelectedEditor() instanceof EmptyEditor, "the placeholder editor while no one has a file open");

		// The launcher's window text on the host lists the guest under that name.
		assertTrue(window(host.project).contains("+Anonymous User"));
		// The guest's own window marks the host and itself, with the exact spacing the window
		// command prints.
		assertTrue(((String) guestIde.call(Guest.class, "window", host.uuid)).contains("Host  +You"));
		guestIde.call(Guest.class, "leaveFromWindow", host.uuid);
		// Cleared at once: the guest has left, so end() must not wait for it to answer the end.
		guestJoined = false;
		// The presence service comes asynchronously from the host's client service, within ten
		// seconds.
		IPresenceService presence = host.clientService.getService(IPresenceService.class).get(10, TimeUnit.SECONDS);
		// Polls the participants until none has the guest's id.
		waitUntil(() -> Arrays.stream(presence.getParticipants()).noneMatch(p -> p.id.equals(guestId)),
				"the host to see the guest leave");
	}

	/** The remote cursor of the host appears in the guest's editor of the same file. */
	@Test
	void theHostsSelectionShowsInTheGuestsEditor() throws Exception {
		hostWithGuest();
		// Hello.txt in the host project's base directory; findFileByPath gives null if it is
		// absent.
		VirtualFile file = LocalFileSystem.getInstance().findFileByPath(host.project.getBasePath() + "/Hello.txt");
		// The URI the guest names the file by.
		String uri = host.modules.toURI(file);
		// The guest reads the file first, before the host opens it and selects in it.
		guestIde.call(Guest.class, "read", host.uuid, uri);
		// Opening runs to completion on the Swing thread before the selection, which needs the
		// open editor.
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).openFile(file, true));
		// Selects offsets 0 to 5, the file's first five characters.
		SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(host.project).getSelectedTextEditor()
				.getSelectionModel().setSelection(0, 5));
		// awaitHighlight returns true only once a highlighter spans exactly 0 to 5; otherwise its
		// wait fails in the guest IDE.
		assertTrue((Boolean) guestIde.call(Guest.class, "awaitHighlight", host.uuid, uri, 0, 5));
	}

	/** A backend URL saved on the settings page is where the next session connects. */
	@Test
	void theBackendUrlSavedInTheSettingsIsUsedByTheNextConnect() throws Exception {
		// Port 0 gives the second server a free port.
		ReplacementServer other = new ReplacementServer(0);
		other.start();
		try {
			Project project = openProject("settings");
			// The settings dialog is modal, so it is shown from another thread while this one
			// fills it.
			CompletableFuture.runAsync(() -> ShowSettingsUtil.getInstance().showSettingsDialog(project, "CodeTogether"));
			awaitDialog("CodeTogether");
			String url = server().getBaseURL();
			// The backend URL field is found as the one showing the current server's URL, and is
			// given the second server's URL.
			setText(field(f -> url.equals(f.getText())), other.getBaseURL());
			press("OK");
			perform(project, "com.privavik.codetogether.ui.action.StartSessionAction");
			awaitDialog("Start CodeTogether Session");
			press("Start");
			waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
			host = SessionManager.getInstance().getFor(project).get();
			// The session-details endpoint answers 200 for a session it holds; polled until the
			// second server knows the session.
			waitUntil(() -> details(other.getBaseURL(), host.uuid) == 200, "the session on the server set there");
			// The default server must not know it, so it answers 404.
			assertEquals(404, details(server().getBaseURL(), host.uuid));
			assertTrue(perform(project, END).get(10, TimeUnit.SECONDS));
			// Ended here, so end() has nothing left to end.
			host = null;
		} finally {
			// The second server stops even on failure; end() then puts the backend URL back.
			other.stop();
		}
	}

	/**
	 * With the hosted service (forced by its system property in a second IDE): "You are known as" opens the display
	 * name dialog, the first session opens the first-session page, and stopping it asks for feedback, whose post
	 * goes out through the IDE's proxy (a local socket here, which only reads the request).
	 */
	@Test
	void inTheHostedServiceTheNameDialogFirstSessionPageAndFeedbackWork() throws Exception {
		assertFalse(TeamContainer.FORCE_TEAM_PUBLIC_MODE); // read here before the property is set
		// Set in this JVM before the second IDE is created, which is where the hosted mode is
		// forced.
		System.setProperty("codetogether.force.public.mode", "true");
		SecondIde saas = new SecondIde();
		// A listener on a free loopback port with a backlog of one, handed to the hosted IDE as
		// its HTTP proxy.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> request = CompletableFuture.supplyAsync(() -> {
				// Accepts one connection and returns only its first line; no response is sent.
				try (Socket s = proxy.accept()) {
					return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				} catch (IOException e) {
					// An I/O error becomes the returned text, so the assertion below shows it.
					return e.toString();
				}
			});
			saas.call(SaasHost.class, "renameHostAndStop", proxy.getLocalPort());
			// An HTTPS post through an HTTP proxy starts with a CONNECT line naming host and port
			// 443, so this line shows the feedback went out through the proxy.
			assertEquals("CONNECT www.feedback.example:443 HTTP/1.1", request.get(30, TimeUnit.SECONDS));
		} finally {
			// Cleaned up even on failure: the property is cleared, the hosted IDE's name and
			// first-session settings are removed, and the username preference is cleared here.
			System.clearProperty("codetogether.force.public.mode");
			saas.call(SaasHost.class, "reset");
			SettingsService.getInstance().storePrefToFile("codetogether.username", null);
		}
	}

	@Test
	void helpActionsOpenTheirPages() throws Exception {
		Project project = openProject("help");
		// Each pair is an action class name under the action package and the end of the URL that
		// action must open.
		for (String[] page : new String[][] { { "OpenQuickStartPage", "docs/three-steps-to-pair-programming-intellij/" },
				{ "LearningCenterAction", "meuE/docs/" }, { "OpenCodetogetherHome", "meuE/" },
				{ "OpenGithubAction", "github.com/example-org/example-project/" },
				{ "OpenGitterAction", "gitter.im/example-org/community/" } }) {
			assertTrue(perform(project, "com.privavik.codetogether.ui.action." + page[0]).get(10, TimeUnit.SECONDS));
			// Only the end of the URL is checked; on failure the message is the URL actually
			// opened.
			assertTrue(BrowserUtil.getLastOpenedUrl().endsWith(page[1]), BrowserUtil.getLastOpenedUrl());
		}
	}

	/**
	 * The guest's ABAP Activate over {@code abap_service}, whose host side other host IDEs serve: the test plays
	 * that host through the server, with the session key. An "activateable" answer enables the action, activating
	 * gets "not authorised" (shown), and an {@code abap_events} change disables it again.
	 */
	@Test
	void theGuestActivatesAnAbapFileThroughTheOtherHostsService() throws Exception {
		hostWithGuest();
		// A small ABAP source in the host project for the guest to open.
		java.nio.file.Files.writeString(java.nio.file.Path.of(host.project.getBasePath(), "z.abap"), "REPORT z.\n");
		// The host's active backend connection holds the session key; the handler below uses it to
		// decrypt calls and encrypt replies as the other host would.
		BackendConnection key = host.clientService.getActiveSession();
		String[] uri = new String[1];
		// Each abap_service call the server forwards reaches this handler with its encrypted
		// content.
		server().playOtherHostService("abap_service", content -> {
			JsonObject call = JsonParser.parseString(key.decrypt(content, false)).getAsJsonObject();
			// The first parameter is the file's URI, kept for the event sent later, so
			// activateAbap must run before that event.
			uri[0] = call.getAsJsonArray("params").get(0).getAsString();
			JsonObject reply = new JsonObject();
			// The reply echoes the call's id, which is how JSON-RPC pairs an answer with its
			// request.
			reply.add("id", call.get("id"));
			reply.add("result", JsonParser.parseString( // methods come as "abap_service/<name>"
					call.get("method").getAsString().endsWith("canActivate") ? "true" : "\"NOT_AUTHORIZED\""));
			return key.encrypt(reply.toString(), false);
		});
		try {
			// refreshAndFind makes the file system see the file written just before.
			guestIde.call(Guest.class, "activateAbap", host.uuid, host.modules.toURI(
					LocalFileSystem.getInstance().refreshAndFindFileByPath(host.project.getBasePath() + "/z.abap")));
			// A notification marking that URI not activateable, encrypted with the same key and
			// sent as an abap_events event for this session.
			server().sendOtherHostEvent(host.uuid, "abap_events", key.encrypt("{\"jsonrpc\":\"2.0\",\"method\":"
					+ "\"fileActivateableChanged\",\"params\":[\"" + uri[0] + "\",false]}", false));
			guestIde.call(Guest.class, "awaitAbapDisabled", host.uuid);
		} finally {
			// Null removes the handler, even when the test failed.
			server().playOtherHostService("abap_service", null);
		}
	}

	/**
	 * The locator (this server, through its host property) knows of a newer client: an optional update is shown and
	 * the session starts; a required one is shown and no session starts (the failed one is removed). (The projects' teams connect before.)
	 */
	@Test
	void aNewerClientIsAnnouncedAsOptionalOrRequiredUpdate() throws Exception {
		// Two projects: the required case uses one and the optional case the other, so the failed
		// start on the first doesn't affect the second.
		Project[] projects = { openProject("update"), openProject("update") };
		for (Project project : projects) {
			// Start shows only once the project is ready, so both projects are waited for before
			// the locator is pointed at this server.
			waitUntil(() -> isShown(project, START), "Start");
		}
		// The locator's host property points at this server, which announces the newer client.
		System.setProperty("com.privavik.codetogether.ws.host", server().getBaseURL());
		try {
			// Required first, then optional.
			for (boolean required : new boolean[] { true, false }) {
				// A version above the running client's; required decides which dialog appears.
				server().setNewerClient("99.0.0", required);
				SettingsService.getInstance().storePrefToFile("last.update.display.time", null); // else 5 days' pause
				// required picks projects[1], optional picks projects[0].
				Project project = projects[required ? 1 : 0];
				perform(project, START);
				awaitDialog("Start CodeTogether Session");
				press("Start");
				awaitDialog(required ? "CodeTogether Update Required" : "CodeTogether Update Available");
				press("Close");
				if (required) {
					// After Close on a required update, no session remains for that project.
					waitUntil(() -> SessionManager.getInstance().getFor(project).isEmpty(), "the session not started");
					continue;
				}
				// The optional case keeps its session; host is set so end() ends it.
				host = SessionManager.getInstance().getFor(project).get();
				waitUntil(() -> host.clientService.getStatus() == IDEClientStatus.connected, "the session started");
			}
		} finally {
			System.clearProperty("com.privavik.codetogether.ws.host");
			server().setNewerClient(null, false);
			SettingsService.getInstance().storePrefToFile("last.update.display.time", null);
		}
	}

	/** In that IDE variant, the warning shown once before hosting: Cancel cancels the start, Continue goes on. */
	@Test
	void theIdeVariantWarningCancelsOrContinuesTheStart() throws Exception {
		// The product name is set by system property; the warning's title below carries that name.
		System.setProperty("standin.product.name", "Rider");
		try {
			Project project = openProject("variant");
			for (String answer : new String[] { "Cancel", "Continue", null }) { // null: shown once only
				// The future is awaited only in the Cancel case; in the others the start goes on
				// to its dialog.
				CompletableFuture<Boolean> start = perform(project, START);
				if (answer != null) {
					awaitDialog("Rider: Limited Functionality");
					press(answer);
				}
				// Cancel ends the start with no session, and the shown flag is cleared so the next
				// pass sees the warning again.
				if (answer == "Cancel") {
					start.get(10, TimeUnit.SECONDS);
					assertTrue(SessionManager.getInstance().getFor(project).isEmpty());
					PropertiesComponent.getInstance().unsetValue("com.privavik.codetogether.riderWarningShown");
				} else {
					// After Continue, and on the last pass with no warning at all, the start
					// dialog follows; cancelling it leaves no session.
					awaitDialog("Start CodeTogether Session");
					press("Cancel");
					waitUntil(() -> SessionManager.getInstance().getFor(project).isEmpty(), "no session");
				}
			}
		} finally {
			System.clearProperty("standin.product.name");
			// Cleared even on failure, so later tests see the usual product and no shown flag.
			PropertiesComponent.getInstance().unsetValue("com.privavik.codetogether.riderWarningShown");
		}
	}

	// ------------------------------------------------------------------ support

	private String hostWithGuest() throws Exception {
		// Joiners are let in without a prompt.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		// Ides.host opens the project and starts hosting; the Session is kept for end().
		host = Ides.host(openProject("host"));
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		// Set before awaitJoined, so end() still waits on the guest if that call fails after
		// joining.
		guestJoined = true;
		// The guest's participant id.
		return (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
	}

	private static int details(String server, String uuid) {
		try {
			// POSTs the uuid as JSON to the server's session-details endpoint and returns only the
			// status code; any failure becomes IllegalStateException.
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server + "/ct-session-details"))
				.POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + uuid + "\"}")).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the CodeTogether tool window shows, as the launcher's "window" command prints it. */
	public static String window(Project project) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The window command writes its text to the PrintStream; with autoflush on, the buffer
			// gives it back as one string.
			Main.runCommands(project, new StringReader("window CodeTogether\n"), new PrintStream(out, true));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/** Selects the tree node in the project's tool window and presses Enter, which runs the node's action. */
	public static void choose(Project project, Object node) throws Exception {
		// The first showing Tree in the tool window's first content.
		Tree tree = await(() -> find(panel(project), Tree.class, Tree::isShowing), "the presence tree");
		// Focused first, so the Enter typed below reaches this tree.
		focus(tree);
		waitUntil(() -> {
			int[] row = { -1 };
			try {
				SwingUtilities.invokeAndWait(() -> {
					for (int i = 0; i < tree.getRowCount(); i++) {
						tree.expandRow(i);
						// Matched by identity, so node must be the very object the tree holds,
						// such as a PresenceViewNodes constant.
						if (((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject() == node) {
							row[0] = i;
							// Stops at the first matching row once it is selected; rows expanded
							// on the way stay expanded.
							tree.setSelectionRow(i);
							return;
						}
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return row[0] >= 0;
		}, node + " in the tree");
		SwingUtilities.invokeLater(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_TYPED, 0, 0,
				KeyEvent.VK_UNDEFINED, '\n'))); // its action may show a modal dialog
	}

	private static void setText(javax.swing.text.JTextComponent field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	private static JTextField field(java.util.function.Predicate<JTextField> which) {
		// Searches every open dialog's window and takes the first field that passes; polled until
		// one appears.
		return await(() -> Ides.openDialogs().stream()
				.map(d -> find(d.getWindow(), JTextField.class, which)).flatMap(Optional::stream).findFirst(),
				"the text field");
	}

	private static <T> Optional<T> find(Component c, Class<T> type, java.util.function.Predicate<T> which) {
		// Depth-first; the first component of the type that passes wins, and the search stops
		// there.
		if (type.isInstance(c) && which.test(type.cast(c))) {
			return Optional.of(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Optional<T> found = find(child, type, which);
				if (found.isPresent()) {
					return found;
				}
			}
		}
		return Optional.empty();
	}

	/** Runs in a second IDE in the hosted service's mode. */
	public static final class SaasHost {
		/**
		 * The hosted IDE's project, set by renameHostAndStop.
		 */
		private static Project project;

		public static void renameHostAndStop(Integer proxyPort) throws Exception {
			project = openProject("saas");
			// Clicks the link that follows that text, which opens the display name dialog.
			click(project, "You are known as ");
			DialogWrapper name = awaitDialog("Display name");
			// The dialog's text field is the first one found in any open dialog.
			JTextField nameField = field(f -> true);
			setText(nameField, "Al"); // too short: Enter keeps the dialog open
			// postActionEvent fires the field's action listeners as Enter would.
			SwingUtilities.invokeAndWait(nameField::postActionEvent);
			assertTrue(Ides.openDialogs().contains(name), "the dialog open after Enter on a short name");
			setText(nameField, "Hester");
			press("OK");
			// The window command's text shows the new name once it is saved.
			waitUntil(() -> window(project).contains("You are known as Hester"), "the new name in the tool window");

			// The button is found by its text among showing buttons in the tool window.
			JButton hostNew = await(() -> find(panel(project), JButton.class,
					b -> b.isShowing() && "Host New Session".equals(b.getText())), "Host New Session");
			// The button sits in a text pane; that pane's window is brought to the front and
			// focused before the click.
			focus(SwingUtilities.getAncestorOfClass(JTextPane.class, hostNew));
			// invokeLater, since the start dialog is modal.
			SwingUtilities.invokeLater(hostNew::doClick);
			awaitDialog("Start CodeTogether Session");
			press("Start");
			waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
			// String.valueOf turns a null last URL into "null", so the check fails instead of
			// throwing before any page is opened.
			waitUntil(() -> String.valueOf(BrowserUtil.getLastOpenedUrl()).endsWith("first-session/intellij/host/"),
					"the first-session page");

			// Set after the session starts, so only the later feedback post goes through the local
			// port.
			HttpConfigurable.getInstance().PROXY_HOST = "127.0.0.1";
			HttpConfigurable.getInstance().PROXY_PORT = proxyPort;
			HttpConfigurable.getInstance().USE_HTTP_PROXY = true;
			// Choosing the stop leaf ends the session, which here asks for feedback first.
			choose(project, PresenceViewNodes.SESSION_STOP_LEAF);
			DialogWrapper feedback = awaitDialog("Liking CodeTogether?");
			SwingUtilities.invokeAndWait(() -> {
				// The first ClickableImage in the dialog is the one clicked, pressed and released
				// at point 5,5 with button 1.
				Component thumbsUp = find(feedback.getWindow(), ClickableImage.class, c -> true).get();
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
					thumbsUp.dispatchEvent(new MouseEvent(thumbsUp, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				}
			});
			// Awaited, because only showing text areas are searched and the comment area may not
			// show yet.
			setText(await(() -> find(feedback.getWindow(), JTextArea.class, JTextArea::isShowing), "the comment"),
					"Smooth");
			press("Send Feedback");
			waitUntil(() -> !SessionManager.getInstance().isConnectedFor(project), "the session to end");
		}

		public static void reset() {
			// Removes the saved name and the first-session flag, so the next hosted run starts
			// anew.
			TeamSettings.getInstance().removeSetting("username");
			TeamSettings.getInstance().removeSetting("codetogether.first.time.usage.page.shown");
		}
	}

	/** The CodeTogether tool window's text pane that shows that text, if any. */
	private static Optional<JTextPane> window(Project project, String text) {
		// The first showing pane whose text contains that text.
		return find(panel(project), JTextPane.class, p -> p.isShowing() && p.getText().contains(text));
	}

	private static Component panel(Project project) {
		// The tool window's first content; every component lookup here searches from it.
		return ToolWindowManager.getInstance(project).getToolWindow("CodeTogether").getContentManager().getContents()[0]
				.getComponent();
	}

	/** Brings the component's window to the front and focuses it, as a click into it would. */
	private static void focus(Component component) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Both run together on the Swing thread; focus is then polled because it arrives
			// asynchronously.
			SwingUtilities.getWindowAncestor(component).toFront();
			component.requestFocus();
		});
		waitUntil(component::isFocusOwner, "the focus on " + component);
	}

	/** Clicks the link that follows that text in the project's CodeTogether tool window, as the user would. */
	public static void click(Project project, String before) throws Exception {
		JTextPane pane = await(() -> window(project, before), before + " in the tool window");
		SwingUtilities.invokeLater(() -> { // the link's dialog is modal
			try {
				String text = pane.getDocument().getText(0, pane.getDocument().getLength());
				// The position one past the end of the text, so the click falls inside the link
				// that follows: for "You are known as " at offset 0, length 17, the point is
				// offset 18.
				Rectangle at = pane.modelToView2D(text.indexOf(before) + before.length() + 1).getBounds();
				// A single MOUSE_CLICKED event at the left edge and vertical middle of that
				// position.
				pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_CLICKED, 0, 0, at.x, at.y + at.height / 2,
						1, false, MouseEvent.BUTTON1));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Runs in the second IDE. */
	public static final class Guest {
		private static ClSession session(String uuid) {
			// get throws NoSuchElementException when the guest has no session with that uuid.
			return ClSessionManager.getInstance().getFor(uuid).get();
		}

		public static String window(String uuid) throws Exception {
			return UiTest.window(session(uuid).project);
		}

		public static void leaveFromWindow(String uuid) throws Exception {
			Project project = session(uuid).project;
			// Choosing the stop leaf in the guest's session project leaves the session, and then
			// the project closes.
			choose(project, PresenceViewNodes.SESSION_STOP_LEAF);
			waitUntil(project::isDisposed, "the session project to close");
		}

		public static void read(String uuid, String uri) throws Exception {
			// Reads the whole file through the session; the bytes are discarded.
			session(uuid).toFile(uri).contentsToByteArray();
		}

		/** Opens the .abap file, performs Activate once its lookup enables it, and waits for "not authorised". */
		public static void activateAbap(String uuid, String uri) throws Exception {
			// Read first, then opened in an editor so the action has a current file.
			read(uuid, uri);
			ClSession session = session(uuid);
			VirtualFile file = session.toFile(uri);
			SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(session.project).openFile(file, true));
			assertTrue(perform(session.project, ABAP).get(10, TimeUnit.SECONDS));
			// The handler answers activation with "NOT_AUTHORIZED", which is expected to show as a
			// notification mentioning Activate File.
			waitUntil(() -> Notifications.Bus.getNotifications().stream()
					.anyMatch(n -> n.getContent().contains("Activate File")), "the refusal");
		}

		public static void awaitAbapDisabled(String uuid) {
			// Waits until the event sent by the test hides the action.
			waitUntil(() -> !isShown(session(uuid).project, ABAP), "Activate disabled");
		}

		/** Opens the file in the guest's editor and waits for a highlighter over that range. */
		public static boolean awaitHighlight(String uuid, String uri, Integer start, Integer end) throws Exception {
			ClSession session = session(uuid);
			VirtualFile file = session.toFile(uri);
			SwingUtilities.invokeAndWait(() -> FileEditorManager.getInstance(session.project).openFile(file, true));
			// start and end are Integer; == against the int offsets unboxes them, so values are
			// compared, not objects.
			waitUntil(() -> Arrays.stream(FileEditorManager.getInstance(session.project).getSelectedTextEditor()
					.getMarkupModel().getAllHighlighters()).anyMatch(h -> h.getStartOffset() == start
							&& h.getEndOffset() == end), "the host's selection in the guest's editor");
			// Reached only after the wait succeeds; a failed wait throws in the guest IDE instead.
			return true;
		}
	}
}
