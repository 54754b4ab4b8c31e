package com.privavik.codetogether.joining;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.await;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.notification.Notifications;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.dialog.JoinSessionDialog;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.Ides;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * A second IDE joins a hosted session with the invite link; each side sees the other in presence; the guest leaves, or
 * the host ends the session. The host runs in this IDE, the guest in a {@link SecondIde}.
 */
public class JoiningTest {
	/**
	 * Actions are run by their registered ids through perform, which completes with whether the
	 * action ran.
	 */
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String JOIN = "com.privavik.codetogether.idetoide.ui.action.JoinSessionAction";
	private static final String LEAVE = "com.privavik.codetogether.idetoide.ui.action.LeaveSessionAction";

	/**
	 * This preference is read by the start dialog. Hosting sets it to "auto" so joiners are
	 * admitted without a prompt, and it is set back to "prompt" after all tests.
	 */
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";
	private static final String LOCATOR = "com.privavik.codetogether.ws.host";

	private static SecondIde guestIde;

	@BeforeAll
	static void secondIde() throws Exception {
		assumeDisplay();
		server();
		// One guest IDE serves every test, so each test that joins must end the session and let
		// the guest close the ended project before the next askToJoin.
		guestIde = new SecondIde();
	}

	@AfterAll
	static void promptAgain() {
		// The preference is stored to a file, so it outlives this class; later test classes would
		// otherwise admit joiners automatically.
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
	}

	@Test
	void guestJoinsSeesHostIsSeenAndLeaves() throws Exception {
		Session host = host(openProject("host"));
		String guestId = join();

		// The presence service is fetched asynchronously, and the wait is bounded at 10 seconds.
		IPresenceService presence = host.clientService.getService(IPresenceService.class).get(10, TimeUnit.SECONDS);
		waitUntil(() -> Arrays.stream(presence.getParticipants()).anyMatch(p -> p.id.equals(guestId)),
				"the host to see the guest");
		assertEquals(2, presence.getParticipants().length); // the host's list counts the host too
		// seesHost returns true only after its own wait succeeds. A failure shows up as a timeout
		// or exception, not as false.
		assertTrue((Boolean) guestIde.call(Guest.class, "seesHost"));

		guestIde.call(Guest.class, "leave");
		// The guest must have left before the session ends; otherwise ending it would also drop
		// the guest, and this check would prove nothing.
		waitUntil(() -> Arrays.stream(presence.getParticipants()).noneMatch(p -> p.id.equals(guestId)),
				"the host to see the guest leave");
		assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
	}

	@Test
	void hostEndsAndTheGuestIsTold() throws Exception {
		Session host = host(openProject("host"));
		join();

		assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
		// awaitEnded dismisses the guest's session-ended message and waits for its project to
		// close.
		guestIde.call(Guest.class, "awaitEnded");
	}

	@Test
	void joiningASessionHostedInTheSameIdeIsRefused() throws Exception {
		Session host = host(openProject("host"));
		Project other = openProject("other");

		// A second project in the hosting IDE joins. Its dialog holds the invite the host put on
		// the clipboard.
		perform(other, JOIN);
		awaitDialog("Join Remote Session");
		press("OK");
		waitUntil(() -> told("Connection to a session started in the same"), "the refusal");
		// A refused join leaves no guest session for the host's id.
		assertTrue(ClSessionManager.getInstance().getFor(host.uuid).isEmpty());
		assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
	}

	@Test
	void anEndedSessionsInviteIsRefused() throws Exception {
		Session host = host(openProject("host"));
		// The session ends before anyone joins, so the invite still on the clipboard names a
		// session that is gone.
		assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));

		guestIde.call(Guest.class, "askToJoin");
		guestIde.call(Guest.class, "awaitRefused", "no longer available");
	}

	@Test
	void aSecondGuestOfASignedOutHostIsRefused() throws Exception {
		Session host = host(openProject("host"));
		join();

		// A further IDE asks to join while the first guest is still in.
		SecondIde thirdIde = new SecondIde();
		thirdIde.call(Guest.class, "askToJoin");
		thirdIde.call(Guest.class, "awaitRefused", "there is already another guest");
		assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
		// The first guest is still joined and must close its ended project for the next test.
		guestIde.call(Guest.class, "awaitEnded");
	}

	/** The host shares a folder named with a dollar sign; the guest joins and gets a module of that name on it. */
	@Test
	void aFolderNameWithADollarSignOpensAsTheGuestsModule() throws Exception {
		Session host = host(openProject("my$app"));
		join();

		// This is the folder's name as the host's project has it, taken from the base path.
		String name = Paths.get(host.project.getBasePath()).getFileName().toString();
		assertEquals("ctfile:///" + host.uuid + "/" + name, guestIde.call(Guest.class, "moduleRoot", name));
		assertTrue(perform(host.project, END).get(10, TimeUnit.SECONDS));
		guestIde.call(Guest.class, "awaitEnded");
	}

	/** Behind a locator, the guest joins with an invite for a session the server does not know: it sees the connection error and the join ends. */
	@Test
	void anUnknownSessionsInviteBehindALocatorEndsTheJoin() throws Exception {
		// A random session id, so the server cannot know the session this invite names.
		String invite = server().getBaseURL() + "/#/" + UUID.randomUUID() + "/secret";
		// The join dialog takes its URL from the clipboard, as join() checks.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(invite), null);
		System.setProperty(LOCATOR, server().getBaseURL()); // this server as the locator, as UiTest sets it
		try {
			// The check makes sure the dialog used this invite rather than one left by an earlier
			// test.
			assertEquals(invite, guestIde.call(Guest.class, "askToJoin"));
			guestIde.call(Guest.class, "awaitConnectionError");
		} finally {
			// Cleared even on failure, so later joins do not go through the locator.
			System.clearProperty(LOCATOR);
		}
	}

	static boolean told(String text) {
		// Any notification whose content contains the text counts.
		return Notifications.Bus.getNotifications().stream().anyMatch(n -> n.getContent().contains(text));
	}

	/**
	 * Starts hosting from the action, admitting joiners automatically (the setting the start dialog reads), and copies
	 * the invite link to the clipboard, as HostingTest does.
	 */
	private static Session host(Project project) throws Exception {
		// Stored before hosting so the start dialog reads "auto".
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "auto");
		return Ides.host(project);
	}

	/** The guest joins with the invite link on the clipboard (the host admits it automatically); the guest's id. */
	private static String join() throws Exception {
		// This is the invite Ides.host copied when hosting began.
		String invite = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// The dialog's URL must equal the invite, so the guest joins this host's session.
		assertEquals(invite, guestIde.call(Guest.class, "askToJoin"));
		return (String) guestIde.call(Guest.class, "awaitJoined");
	}

	/** The guest's side: runs in the second IDE. */
	public static final class Guest {
		/**
		 * Set by askToJoin and read by the later calls made into the same IDE.
		 */
		private static ClSession session;

		/** Opens a project, performs Join Session and accepts the dialog's invite URL; that URL. */
		public static String askToJoin() throws Exception {
			Project start = openProject("guest");
			perform(start, JOIN);
			JoinSessionDialog dialog = (JoinSessionDialog) awaitDialog("Join Remote Session");
			String url = dialog.getURL();
			press("OK");
			// Waits until the manager holds a session for the id taken from the invite URL.
			session = await(() -> ClSessionManager.getInstance().getFor(ClSession.extractSessionId(url)),
					"the guest session");
			return url;
		}

		/** Joins when ready and waits for the session project; the guest's participant id. */
		public static String awaitJoined() throws Exception {
			awaitDialog("Joining Session");
			press("Join when Ready");
			// The session project opens asynchronously after the join.
			waitUntil(() -> session.project != null, "the session project to open");
			return session.participant.id;
		}

		public static boolean seesHost() throws Exception {
			IClPresenceServiceClient presence = session.clientService.getConnection()
					.getService(IClPresenceServiceClient.class).get(10, TimeUnit.SECONDS);
			// The host appears to the guest with participant id "host".
			waitUntil(() -> Arrays.stream(presence.getParticipants()).anyMatch(p -> "host".equals(p.id)),
					"the guest to see the host");
			return true;
		}

		public static void leave() throws Exception {
			assertTrue(perform(session.project, LEAVE).get(10, TimeUnit.SECONDS));
			// Leaving closes the guest's session project.
			waitUntil(() -> session.project.isDisposed(), "the session project to close");
		}

		/** The content root URL of the session project's module of that name (null: no such module). */
		public static String moduleRoot(String name) {
			Module module = ModuleManager.getInstance(session.project).findModuleByName(name);
			// Only the first content root is returned.
			return module == null ? null : ModuleRootManager.getInstance(module).getContentRootUrls()[0];
		}

		/** The guest is told, and no session project opens. */
		public static void awaitRefused(String text) throws Exception {
			waitUntil(() -> told(text), "the guest to be told: " + text);
			// The notice comes first; the refused session is removed and disconnected right after it.
			waitUntil(() -> !session.clientService.isConnected(), "the guest to be disconnected");
			// A refused join never opens a session project.
			assertNull(session.project);
			assertTrue(ClSessionManager.getInstance().getFor(session.uuid).isEmpty());
		}

		/** The guest is shown the connection error, and the join ends: no guest session stays. */
		public static void awaitConnectionError() throws Exception {
			waitUntil(() -> Messages.getShownMessages().stream().anyMatch(m -> m.title().equals("CodeTogether connection error")),
					"the connection error");
			// The error message is dismissed before waiting for the join to end.
			press("OK");
			waitUntil(() -> ClSessionManager.getInstance().getFor(session.uuid).isEmpty(), "the join to end");
		}

		public static void awaitEnded() throws Exception {
			// The session-ended message is answered first; the assertion then checks that it was
			// shown.
			press("Close Project");
			assertTrue(Messages.getShownMessages().stream().anyMatch(m -> m.title().equals("CodeTogether Session Ended")));
			waitUntil(() -> session.project.isDisposed(), "the session project to close");
			assertTrue(ClSessionManager.getInstance().getFor(session.uuid).isEmpty());
		}
	}
}
