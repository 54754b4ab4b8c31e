/*
 * End-to-end tests of the teams feature, run in a live IDE against the local replacement server. A
 * second IDE is reached through SecondIde.call, which asks it to run a named static method of the
 * nested Other class. Each test opens a project, waits for its teams manager to connect, then acts
 * as a user would through the CodeTogether tool window's teams tree, dialogs and notifications.
 * Helpers such as rows, treeAction, fill and clickLink walk Swing components on the event thread
 * through onUi. The main scenario depends on call order across both IDEs: Other.joinTeam must run
 * first, because later Other calls reuse the project it stores. The auth preference and the shared
 * team settings file are restored after all tests.
 */
package com.privavik.codetogether.teams;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.ide.BrowserUtil;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.idea.Main;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.model.TeamAuthorizationRequest;
import com.privavik.codetogether.ui.teams.model.TeamAuthorizeCommunicationResponse;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.util.TeamCodeService;
import com.intellij.openapi.wm.ToolWindowManager;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.support.Ides;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.comms.TeamChangeService;
import com.privavik.codetogether.ui.teams.model.TeamOnlineUser;
import com.privavik.codetogether.alerts.license.CodeTogetherLicenseService;
import com.privavik.codetogether.ui.teams.services.AlertMessage;
import com.privavik.codetogether.ui.teams.services.SSODataManager;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.teams.services.TeamManager.TeamConnectionStatus;
import com.privavik.codetogether.ui.teams.views.TeamNodes;
import com.privavik.codetogether.ui.teams.views.TeamProvider;
import com.privavik.codetogether.ui.tree.IStyledTreeProvider;
import com.privavik.codetogether.ui.teams.services.TeamManager;
import com.privavik.codetogether.ui.tree.IStyledTreeAction;
import com.privavik.codetogether.ui.tree.StyledTreeManager;

/**
 * Two IDEs on one replacement server (on premises: teams come from team codes) create and join a team from the teams
 * tree, see each other online, pair; the other asks to join, the host invites it, the other asks the host to host. The
 * second IDE stands for another system: its own team settings file (so its own system id and keys).
 */
public class TeamsTest {
	/**
	 * Preference key for the default authorization of joiners; the main scenario stores "auto"
	 * before hosting, and the after-all cleanup stores "prompt" again so later runs start from the
	 * prompting default.
	 */
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	/**
	 * Action ids handed to perform: LOGIN and LOGOUT drive the sign-on test, LEAVE runs in the
	 * other IDE's session project, and END ends this IDE's hosted session.
	 */
	private static final String LOGIN = "com.privavik.codetogether.ui.action.LoginAction";
	private static final String LOGOUT = "com.privavik.codetogether.ui.action.LogoutAction";
	private static final String LEAVE = "com.privavik.codetogether.idetoide.ui.action.LeaveSessionAction";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	/**
	 * Created once for the class, so Other's static fields (its project and session) last from one
	 * call to the next; joinTeam must come first because the other Other methods read the project
	 * it sets.
	 */
	private static SecondIde otherIde;

	@BeforeAll
	static void secondIde() throws Exception {
		assumeDisplay();
		// The replacement server must be up before the second IDE starts and before any project
		// opens, since each project's teams connection goes to it.
		server();
		otherIde = new SecondIde();
	}

	@Test
	void createJoinSeeEachOtherPairAskToJoinInviteAskToHost() throws Exception {
		Project project = openProject("team-host");
		TeamManager manager = manager(project);
		waitUntil(manager::isEnabledAndConnected, "the teams connection");
		// Copied before the team is created, so the new team is the one id absent from this set;
		// teams left by an earlier run don't confuse the lookup.
		Set<String> before = new HashSet<>(manager.getMyTeamsIDs());
		// Any row may offer this action; treeAction keeps the last row where it is present and
		// enabled.
		treeAction(project, n -> true, "Join/Create New Team");
		// Radio 1 is the choice this test uses to create a team, and the enabled fields take the
		// team name and then the member name; Other.joinTeam uses radio 0 with the team code
		// instead.
		fill(awaitDialog("CodeTogether Team"), 1, "Crew", "Ann");
		press("OK");
		awaitDialog("CodeTogether Team Created");
		press("OK");
		// Polls until the manager lists an id that was not there before; the first such id is the
		// team just created.
		String team = await(() -> manager.getMyTeamsIDs().stream().filter(t -> !before.contains(t)).findFirst(), "the team");
		treeAction(project, n -> n instanceof TeamID && ((TeamID) n).teamId.equals(team), "Copy Team Code to Clipboard");
		// The clipboard may still hold older text, so it counts only once TeamCodeService.decode
		// reads it (decode gives null otherwise) and the decoded id is this team's.
		String code = await(() -> Optional.ofNullable(clipboard()).filter(c -> TeamCodeService.decode(c) != null
				&& TeamCodeService.decode(c).id.equals(team)), "the team code copied");
		// Returns only after the other IDE also sees two members online, so both sides of the team
		// are live before hosting starts.
		otherIde.call(Other.class, "joinTeam", code);
		// online counts distinct TeamOnlineUser rows; two means this IDE and the other.
		waitUntil(() -> online(project) == 2, "the other member online");

		// Stored before the start so the new session uses it; the after-all cleanup puts "prompt"
		// back.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		perform(project, "com.privavik.codetogether.ui.action.StartSessionAction");
		awaitDialog("Start CodeTogether Session");
		press("Start");
		waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
		// The Optional is present because isConnectedFor held just before; its uuid is what the
		// other IDE joins with.
		Session session = SessionManager.getInstance().getFor(project).get();
		// the other asks to join: the host pairs (authorizes the code) and lets it in
		otherIde.call(Other.class, "askToJoin");
		// The other's join request brings up this dialog on the host; pressing Authorize pairs the
		// two and lets the request through.
		awaitDialog("Authorize Secure Communication");
		press("Authorize");
		// The other joins, leaves at once with the leave action, and waits for its session project
		// to be disposed before this IDE goes on.
		otherIde.call(Other.class, "joinAndLeave", session.uuid);
		// the host invites the other (now paired) to its session
		perform(project, "com.privavik.codetogether.ui.action.InviteUserAction");
		DialogWrapper invite = awaitDialog("Invite Others");
		// The list's first entry is taken to be the other IDE's member, the one paired just
		// before; the selection runs on the Swing thread because it changes a live component.
		onUi(() -> find(invite.getContentPanel(), JList.class).get(0).setSelectedIndex(0));
		press("OK");
		// The other answers its invitation notification and joins; this IDE then waits for its own
		// confirmation.
		otherIde.call(Other.class, "acceptInvitation", session.uuid);
		// told matches a substring of any notification's content in this IDE.
		waitUntil(() -> told("Your CodeTogether invite has been sent"), "the invite sent");
		// perform gives a future of whether the action ran; the end must complete within ten
		// seconds, or get throws TimeoutException.
		assertTrue(perform(project, END).get(10, TimeUnit.SECONDS));
		// the other asks the host to host: the user starts it from this project's request (its window in focus)
		otherIde.call(Other.class, "askToHost");
		// The request is read from a private field of the local sessions manager, polled until it
		// is non-null; its notification's actions are what the user would click.
		Notification ask = await(() -> Optional.ofNullable((Notification) field(
				manager.getActiveConnection().getLocalSessionsManager(), "incomingPendingSessionRequest")), "the request");
		// Hiding and re-showing this project's frame makes it the active window, which the focus
		// check below waits for before the request's action runs.
		onUi(() -> {
			WindowManager.getInstance().getFrame(project).setVisible(false); // shown again: the active window
			WindowManager.getInstance().getFrame(project).setVisible(true);
		});
		// The data context asked for without a component follows the focused window; its project
		// equals this one only once the frame above has focus.
		waitUntil(() -> DataManager.getInstance().getDataContext().getData(CommonDataKeys.PROJECT) == project, "focus");
		// The action is called directly with a null event; its first action starts hosting and
		// opens the same start dialog as the menu action.
		onUi(() -> ((NotificationAction) ask.getActions().get(0)).actionPerformed(null, ask));
		awaitDialog("Start CodeTogether Session");
		press("Start");
		waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the requested session");
		// The uuid is that of the newly requested session, not the first one, which has ended.
		otherIde.call(Other.class, "joinAndLeave", SessionManager.getInstance().getFor(project).get().uuid);
		assertTrue(perform(project, END).get(10, TimeUnit.SECONDS));
		// Waits in the other IDE until the host's session row is gone, then the other leaves the
		// team.
		otherIde.call(Other.class, "leave");
		AuthenticationService.getInstance().setUserName(null); // named in the team dialog
		// The host leaves last; if the test fails earlier, the after-all cleanup removes the team
		// entries from the settings file instead.
		leave(project, team);
	}

	@Test
	void theServerRefusesTheLicenceRequestAndTheAlertShows() throws Exception {
		Project project = openProject("licence");
		// The licence request goes out once the teams connection is up, and the replacement server
		// refuses it.
		waitUntil(manager(project)::isEnabledAndConnected, "the teams connection");
		// Polls the licence service until it holds an alert.
		AlertMessage alert = await(() -> Optional.ofNullable(CodeTogetherLicenseService.getInstance().getLicenseAlert()),
				"the licence alert");
		// The scope carries the text the server sent with its refusal.
		assertEquals("This server is on the free plan: it grants no licence.", alert.scope);
		// The alert must be the first row of the teams tree, matched by its scope text, not just
		// present somewhere in it.
		waitUntil(() -> rows(project).stream().findFirst().filter(row -> row instanceof AlertMessage
				&& alert.scope.equals(((AlertMessage) row).scope)).isPresent(), "the alert atop the teams tree");
	}

	/** Another member's pairing request that the user rejects is answered as not authorized, not left waiting. */
	@Test
	void aRejectedPairingRequestIsAnsweredUnauthorized() throws Exception {
		TeamManager manager = manager(openProject("pairing"));
		waitUntil(manager::isEnabledAndConnected, "the teams connection");
		// A request as another member's IDE would send it: a user name, a system id and a pairing
		// code.
		TeamAuthorizationRequest request = new TeamAuthorizationRequest();
		request.team = new TeamIDE();
		request.team.userName = "Bob";
		request.team.systemId = "bobs-system";
		request.code = "1234";
		// Called directly rather than over the network; the returned future completes when the
		// user answers the dialog this call opens.
		CompletableFuture<TeamAuthorizeCommunicationResponse> answer = manager.getActiveConnection()
				.getLocalSessionsManager().authorizeCommunication(null, request, "bobs-key");
		awaitDialog("Authorize Secure Communication");
		press("Reject");
		// A future left pending would make get throw TimeoutException after ten seconds, so
		// reaching false also shows that a reply was sent.
		assertFalse(answer.get(10, TimeUnit.SECONDS).success);
	}

	@Test
	void goOfflineAndOnline() throws Exception {
		TeamManager manager = manager(openProject("offline"));
		waitUntil(manager::isEnabledAndConnected, "the teams connection");
		// manager.getFor() gives the project the manager serves; the action is taken from the row
		// for this IDE.
		treeAction(manager.getFor(), n -> n == TeamNodes.THIS_IDE, "Go Offline");
		// Offline needs both the status set and the active connection dropped.
		waitUntil(() -> manager.getStatus() == TeamConnectionStatus.offline && manager.getActiveConnection() == null,
				"offline");
		// The link is in the tool window's text and is clicked with mouse events; clickLink waits
		// until it shows.
		clickLink(manager.getFor(), "Reconnect Now");
		waitUntil(manager::isEnabledAndConnected, "online again");
	}

	@Test
	void aPrivateServerAsksToSignOnAndSignsOff() throws Exception {
		// Set before the project opens, so its first teams connect meets the challenge; noSignOn
		// turns it off after every test, a failed one included.
		Ides.server().setSingleSignOn(true);
		Project project = openProject("sso");
		TeamManager manager = manager(project);
		waitUntil(() -> manager.getStatus() == TeamConnectionStatus.ssoLoginRequired, "the sign-on challenge");
		// The login action opens the server's sign-on page in the browser rather than signing in
		// itself.
		assertTrue(perform(project, LOGIN).get(10, TimeUnit.SECONDS));
		String page = BrowserUtil.getLastOpenedUrl();
		// The page must be this server's login path with a client parameter; on failure the
		// message is the page itself.
		assertTrue(page.startsWith(Ides.server().getBaseURL() + "/sso/login?client="), page);
		// The test plays the browser: fetching the page with a user parameter added (the space
		// encoded as %20) completes the sign-on on the server, which then lets the teams
		// connection in.
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page + "&user=Ann%20Lee")).build(),
				HttpResponse.BodyHandlers.ofString());
		waitUntil(manager::isEnabledAndConnected, "the welcome");
		waitUntil(() -> "Ann Lee".equals(SSODataManager.getInstance().getUserName()), "the signed-on name"); // kept after the welcome

		assertTrue(perform(project, LOGOUT).get(10, TimeUnit.SECONDS));
		// Logout opens the server's logout page and clears the sign-on at once, before the
		// connection state changes.
		assertEquals(Ides.server().getBaseURL() + "/sso/logout", BrowserUtil.getLastOpenedUrl());
		assertFalse(SSODataManager.getInstance().isSignedOn());
		// With the sign-on cleared, the manager returns to waiting for the challenge.
		waitUntil(() -> manager.getStatus() == TeamConnectionStatus.ssoLoginRequired, "the challenge again");
		AuthenticationService.getInstance().setUserName(null); // named at sign-on
	}

	@Test
	void aTeamAnotherIdeOnThisSystemAddsOrLeavesIsFollowed() throws Exception {
		TeamManager manager = manager(openProject("same-system"));
		waitUntil(manager::isEnabledAndConnected, "the teams connection");
		// A fresh code for a team with the given name; its id keys the entry as "team." followed
		// by the id, the form this settings file holds.
		TeamCodeService.TeamCode code = TeamCodeService.generate("Side");
		// Written to the shared settings file the way another IDE on this system would; the
		// manager must pick it up from the file, not from a call.
		editTeamSettings(p -> p.setProperty("team." + code.id, code.code));
		// Both must hold: the team is listed and the connection is up again with it.
		waitUntil(() -> manager.getMyTeamsIDs().contains(code.id) && manager.isEnabledAndConnected(), "the team added");
		// Removing the entry alone must make the manager drop the team.
		editTeamSettings(p -> p.remove("team." + code.id));
		waitUntil(() -> !manager.getMyTeamsIDs().contains(code.id), "the team left");
	}

	/** Changes the team settings file as another IDE on this system does. */
	static void editTeamSettings(java.util.function.Consumer<Properties> change) throws Exception {
		// The file under the user's home that the IDEs on this system share; it must already
		// exist, or newInputStream throws NoSuchFileException.
		Path file = Paths.get(System.getProperty("user.home"), ".codetogether", "team-settings.txt");
		Properties settings = new Properties();
		// Read fully and closed before writing, since the same path is opened again for output.
		try (InputStream in = Files.newInputStream(file)) {
			settings.load(in);
		}
		change.accept(settings);
		// newOutputStream truncates the file and store rewrites every key; store also writes a
		// date comment line, and comments in the old file are lost.
		try (OutputStream out = Files.newOutputStream(file)) {
			settings.store(out, null);
		}
	}

	@AfterEach
	void noSignOn() throws Exception {
		// The sign-on test turns it on; resetting after each test keeps a failure there from
		// leaving the next tests facing the challenge.
		Ides.server().setSingleSignOn(false);
	}

	@AfterAll
	static void promptAgainAndNoTeamLeft() throws Exception {
		// Puts back the preference value that the main scenario replaced with "auto".
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		editTeamSettings(p -> p.keySet().removeIf(k -> k.toString().startsWith("team."))); // a failed test's teams
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, not its superclasses, so
			// the field must be declared there; reflection failures become IllegalStateException.
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean told(String text) {
		// A substring test over every notification the bus returns, so a matching message shown
		// earlier in the run also counts.
		return Notifications.Bus.getNotifications().stream().anyMatch(n -> n.getContent().contains(text));
	}

	/** The clipboard's text, read on the Swing thread (as the copy is made: never both at once). */
	static String clipboard() {
		// A one-element array carries the text out of the lambda run on the Swing thread.
		String[] text = new String[1];
		onUi(() -> {
			try {
				text[0] = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			} catch (Exception e) {
				// Any failure, such as content that is not text, reads as null, so a polling
				// caller simply tries again.
				text[0] = null;
			}
		});
		return text[0];
	}

	static void leave(Project project, String team) throws Exception {
		// The action runs later through invokeLater and its confirmation is modal, so Yes is
		// pressed from this thread afterwards.
		treeAction(project, n -> n instanceof TeamID && ((TeamID) n).teamId.equals(team), "Leave Team");
		press("Yes");
		// The team counts as left only once the manager no longer lists its id.
		waitUntil(() -> !manager(project).getMyTeamsIDs().contains(team), "the team left");
	}

	/** The members the teams tree shows online, as the user reads them (the tracker's map changes on another thread). */
	static long online(Project project) {
		// distinct uses equals, so rows that are equal count once.
		return rows(project).stream().filter(row -> row instanceof TeamOnlineUser).distinct().count();
	}

	static TeamManager manager(Project project) {
		// The project's teams container holds the manager every test polls.
		return TeamContainerManager.getInstance().getFor(project).getManager();
	}

	/** Runs a teams tree row's action, as the user does from its context menu. */
	static void treeAction(Project project, Predicate<Object> row, String label) throws Exception {
		// found[0] holds the action and found[1] the row it applies to; both stay set once a match
		// is seen.
		Object[] found = new Object[2];
		waitUntil(() -> {
			// Rows are read in their own UI call, then the actions are looked up in a second one.
			List<Object> rows = rows(project);
			onUi(() -> { // as the context menu does
				for (Object node : rows) {
					// Only rows the predicate accepts get their actions listed; for the others
					// actions stays null and the inner loop does nothing.
					IStyledTreeAction[] actions = row.test(node) ? provider(project).getActions(node) : null;
					for (int a = 0; actions != null && a < actions.length; a++) {
						// Matched by label and only when enabled for that row; when several rows
						// match, the last one down the tree wins.
						if (actions[a].getLabel().equals(label) && actions[a].isEnabled(node)) {
							found[0] = actions[a];
							found[1] = node;
						}
					}
				}
			});
			return found[0] != null;
		}, "tree action " + label);
		// invokeLater, not onUi: the action may open a modal dialog, and waiting for it here would
		// block until the dialog closed, so the caller presses its buttons instead.
		SwingUtilities.invokeLater(() -> ((IStyledTreeAction) found[0]).execute(found[1]));
	}

	/** Clicks a link of the text the tool window shows, as the user would (waits for it to show). */
	static void clickLink(Project project, String link) {
		waitUntil(() -> {
			boolean[] clicked = new boolean[1];
			onUi(() -> {
				// Searches only the first content of the CodeTogether tool window.
				for (JTextPane pane : find(ToolWindowManager.getInstance(project).getToolWindow("CodeTogether")
						.getContentManager().getContents()[0].getComponent(), JTextPane.class)) {
					try {
						// Offset of the link text in the whole document, or -1 when absent; a pane
						// that is not showing is skipped too.
						int at = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(link);
						if (at >= 0 && pane.isShowing()) {
							// The position after the link's first character, so r.x + 1 lands
							// inside the link: a link found at offset 10 is hit at offset 11, one
							// pixel right, halfway down the line.
							java.awt.Rectangle r = pane.modelToView2D(at + 1).getBounds();
							// Pressed, released and clicked, in the order a real click sends them,
							// all at the same point with button 1.
							for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
								pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), 0, r.x + 1, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
							}
							clicked[0] = true;
						}
					} catch (javax.swing.text.BadLocationException e) {
						throw new IllegalStateException(e);
					}
				}
			});
			// When no showing pane holds the link, the poll repeats until the wait gives up.
			return clicked[0];
		}, "link " + link);
	}

	/** The teams tree's rows (expanded, as the user would), top to bottom. */
	static List<Object> rows(Project project) {
		List<Object> rows = new ArrayList<>();
		onUi(() -> {
			// The tree is reached through the StyledTreeManager among its mouse listeners; get
			// throws if none is attached.
			JTree tree = ((StyledTreeManager) List.of(tree(project).getMouseListeners()).stream()
					.filter(l -> l instanceof StyledTreeManager).findFirst().get()).getTree();
			// getRowCount is read on every pass, and expanding row i inserts its children right
			// after it, so one pass visits the whole tree: one collapsed team with two members
			// grows the count from 1 to 3 as row 0 expands.
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
				// Each row contributes its node's user object, which the predicates and instanceof
				// checks in this class test.
				rows.add(((DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUserObject());
			}
		});
		return rows;
	}

	static IStyledTreeProvider provider(Project project) {
		// Same listener lookup as rows; the provider supplies the actions treeAction offers for a
		// row.
		return ((StyledTreeManager) List.of(tree(project).getMouseListeners()).stream()
				.filter(l -> l instanceof StyledTreeManager).findFirst().get()).getTreeProvider();
	}

	static JTree tree(Project project) {
		// Of all JTrees in the tool window's first content, only the one whose StyledTreeManager
		// uses a TeamProvider is taken; get throws if there is none.
		return find(ToolWindowManager.getInstance(project).getToolWindow("CodeTogether").getContentManager()
				.getContents()[0].getComponent(), JTree.class).stream()
				.filter(t -> List.of(t.getMouseListeners()).stream().anyMatch(l -> l instanceof StyledTreeManager
						&& ((StyledTreeManager) l).getTreeProvider() instanceof TeamProvider))
				.findFirst().get();
	}

	/** Selects the dialog's radio button and types the texts into its enabled text fields, in order. */
	static void fill(DialogWrapper dialog, int radio, String... texts) throws Exception {
		onUi(() -> {
			// The radio button is clicked first, so the field filter below sees the fields that
			// choice enables.
			find(dialog.getContentPanel(), JRadioButton.class).get(radio).doClick();
			List<JTextComponent> fields = find(dialog.getContentPanel(), JTextComponent.class);
			// Fields that are read-only, disabled or hidden are dropped, so the texts fill the
			// usable ones in component order.
			fields.removeIf(f -> !f.isEditable() || !f.isEnabled() || !f.isShowing());
			// Extra texts or extra fields are ignored: three texts and two fields fill two.
			for (int i = 0; i < texts.length && i < fields.size(); i++) {
				fields.get(i).setText(texts[i]);
			}
		});
	}

	static <T> List<T> find(Component component, Class<T> type) {
		// Depth-first with a component before its children, so results follow the order of the
		// component tree; the start component itself counts.
		List<T> result = new ArrayList<>();
		if (type.isInstance(component)) {
			result.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				result.addAll(find(child, type));
			}
		}
		return result;
	}

	static void onUi(Runnable runnable) {
		try {
			// invokeAndWait throws an Error when called on the Swing thread, so these helpers run
			// only from the test thread; an exception thrown inside comes back wrapped and is
			// rethrown as IllegalStateException.
			SwingUtilities.invokeAndWait(runnable);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The other IDE's side: runs in the second IDE. */
	public static final class Other {
		/**
		 * Set by joinTeam and used by every later call in this IDE.
		 */
		private static Project project;
		/**
		 * The joined session, set by join and read by joinAndLeave.
		 */
		private static ClSession session;

		public static void joinTeam(String code) throws Exception {
			// another system: its own team settings (system id, keys, teams), also for the watch on them
			File settings = new File(System.getProperty("user.home"), ".codetogether/other-system-" + System.nanoTime() + ".txt");
			// Both fields are redirected before the project opens, so the teams connection starts
			// from the new file.
			redirect(TeamSettings.getInstance(), "teamSettingsFile", settings);
			redirect(TeamChangeService.getInstance(), "settingsFile", settings);
			project = openProject("team-member");
			TeamManager manager = manager(project);
			waitUntil(manager::isEnabledAndConnected, "the teams connection");
			treeAction(project, n -> true, "Join/Create New Team");
			// Radio 0 is the join choice, with the team code first and then the member name.
			fill(awaitDialog("CodeTogether Team"), 0, code, "Bob");
			press("OK");
			// The new file held no team, so exactly one listed team is the one just joined.
			waitUntil(() -> manager.getMyTeamsIDs().size() == 1, "the team");
			waitUntil(() -> online(project) == 2, "the other member online");
		}

		private static void redirect(Object owner, String field, File file) throws Exception {
			// As in field, the field must be declared on the owner's runtime class itself.
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(owner, file);
		}

		/** Joins the host's session from the Remote Sessions of the teams tree. */
		public static void askToJoin() throws Exception {
			// The TeamIDE row is the host's session; the main test expects the host's pairing
			// dialog after this.
			treeAction(project, n -> n instanceof TeamIDE, "Join Session");
		}

		public static void joinAndLeave(String uuid) throws Exception {
			join(uuid);
			// The leave action runs in the session's own project, not the team project, and the
			// wait ends when that project is disposed.
			assertTrue(perform(session.project, LEAVE).get(10, TimeUnit.SECONDS));
			waitUntil(() -> session.project.isDisposed(), "the session project to close");
		}

		public static void acceptInvitation(String uuid) throws Exception {
			// Expired notifications are skipped, so an invitation from earlier doesn't match.
			Notification invite = await(() -> Notifications.Bus.getNotifications().stream()
					.filter(n -> n.getTitle().equals("Invited to Session") && !n.isExpired()).findFirst(), "the invitation");
			((NotificationAction) invite.getActions().get(0)).actionPerformed(null, invite);
			join(uuid);
		}

		/** Joins when ready (if the joining dialog asks) and waits for the session project. */
		private static void join(String uuid) throws Exception {
			session = await(() -> {
				try {
					// Pressed on every poll, so a join dialog that shows late is still answered.
					Main.pressButton("Join when Ready");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// The session counts only when it has a project that is not disposed yet.
				return ClSessionManager.getInstance().getFor(uuid)
						.filter(s -> s.project != null && !s.project.isDisposed());
			}, "the session project to open");
		}

		/** Closes the ended session's project; asks the host, no longer hosting, to host. */
		public static void askToHost() throws Exception {
			// Answers the prompt left in the other IDE when the host ended its session.
			press("Close Project");
			waitUntil(() -> rows(project).stream().noneMatch(row -> row instanceof TeamIDE), "the session over");
			// The online row that is not this member is the host; the manager's isUs tells them
			// apart.
			treeAction(project, n -> n instanceof TeamOnlineUser && !manager(project).isUs((TeamOnlineUser) n),
					"Ask to Host a Session");
		}

		/** Leaves the team (once the host's session is seen over). */
		public static void leave() throws Exception {
			// Waits first, so the team is left only after the host's session has vanished from the
			// tree.
			waitUntil(() -> rows(project).stream().noneMatch(row -> row instanceof TeamIDE), "the session over");
			AuthenticationService.getInstance().setUserName(null); // named in the team dialog
			// joinTeam checked that this member has exactly one team, so the first id is that
			// team.
			TeamsTest.leave(project, manager(project).getMyTeamsIDs().iterator().next());
		}
	}
}
