package com.privavik.codetogether.timelimit;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.host;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.Notifications;
import com.intellij.openapi.ui.Messages;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * The free plan's time limits, which the server enforces after 45 or 60 minutes: the tests cannot wait for them, so
 * they call the incoming presence services on each side as the server does. The participant runs in a
 * {@link SecondIde}.
 */
class TimeLimitTest {
	/**
	 * The action id performed in tearDown to end a session the test left connected.
	 */
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";

	private static SecondIde guestIde;
	private Session hosted;
	private String guestId;

	@BeforeAll
	static void secondIde() throws Exception {
		assumeDisplay();
		server();
		guestIde = new SecondIde();
	}

	/**
	 * Runs after every test, whether it passed or failed, so the next test starts with the same
	 * admission preference and no hosted session.
	 */
	@AfterEach
	void tearDown() throws Exception {
		SettingsService.getInstance().storePrefToFile("codetogether.permissions.default.auth", "prompt");
		// Only a session that is still connected is ended here. Tests that let the server expire
		// the session have already disconnected it.
		if (hosted != null && hosted.clientService.isConnected()) {
			perform(hosted.project, END).get(10, TimeUnit.SECONDS);
		}
	}

	/** Hosts, admitting automatically, and the guest joins. */
	private Session hostAndJoin() throws Exception {
		// The session is stored in hosted before the guest asks to join, so tearDown still ends it
		// if joining fails.
		hosted = host(openProject("host"), "Accept automatically");
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestId = (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		return hosted;
	}

	/**
	 * Titles of the notifications added since index from. This relies on the bus list only growing
	 * at its end. For example, with from = 3 and five notifications, it returns the titles of the
	 * fourth and fifth.
	 */
	private static List<String> titlesSince(int from) {
		List<Notification> all = Notifications.Bus.getNotifications();
		return all.subList(from, all.size()).stream().map(Notification::getTitle).collect(Collectors.toList());
	}

	/**
	 * Throws IndexOutOfBoundsException when no notification has been shown yet.
	 */
	private static Notification last() {
		List<Notification> all = Notifications.Bus.getNotifications();
		return all.get(all.size() - 1);
	}

	@Test
	void hostIsWarnedThenTheAnonymousSessionEndsAndExpires() throws Exception {
		Session session = hosted = host(openProject("host"));
		IPresenceService presence = session.clientService.getService(IPresenceService.class).get(5, TimeUnit.SECONDS);
		// Counted first, so titlesSince sees only what this test adds.
		int before = Notifications.Bus.getNotifications().size();

		presence.timeLimitWarningV2("Free plan", 600, "anonymous");
		// A repeated warning for the same time left is shown only once, as the next assertion
		// proves.
		presence.timeLimitWarningV2("Free plan", 600, "anonymous");
		assertEquals(List.of("10 Minutes Left"), titlesSince(before));
		// 119 seconds left is titled "1 Minute Left", not 2 minutes.
		presence.timeLimitWarningV2("Free plan", 119, "anonymous");
		assertEquals("1 Minute Left", last().getTitle());
		Notification minute = last();
		((NotificationAction) minute.getActions().get(0)).actionPerformed(null, minute); // Hide
		presence.timeLimitWarningV2("Free plan", 90, "anonymous");
		presence.timeLimitWarningV2("Free plan", 30, "anonymous");
		assertEquals(List.of("10 Minutes Left", "1 Minute Left", "30 Seconds Left"), titlesSince(before));

		// The host closes its limit dialog before the server's expiry call. The expiry must both
		// disconnect the session and remove it from the manager.
		presence.anonymousTimelimitReached();
		awaitDialog("CodeTogether Session Ended");
		press("Close");
		presence.sessionExpired();
		waitUntil(() -> !session.clientService.isConnected(), "the expired session to end");
		assertTrue(SessionManager.getInstance().getFor(session.project).isEmpty());
	}

	/**
	 * The server's calls at the anonymous limit: the limit dialog on each side, then the host's session expires and
	 * the server ends it; the participant closes the project from the dialog, and sees no second end dialog.
	 */
	@Test
	void participantIsWarnedThenTheAnonymousSessionEnds() throws Exception {
		Session session = hostAndJoin();
		IPresenceService presence = session.clientService.getService(IPresenceService.class).get(5, TimeUnit.SECONDS);
		// Before the limit, the participant gets its own warnings through its side's presence
		// service.
		guestIde.call(Guest.class, "isWarned", session.uuid);

		// The host's dialog is closed before the participant's limit call, so the only dialog left
		// open belongs to the second IDE.
		presence.anonymousTimelimitReached();
		awaitDialog("CodeTogether Session Ended");
		press("Close");
		// The participant's dialog names the anonymous limit as "45 minute"; the registered one
		// below as "60 minute".
		guestIde.call(Guest.class, "reachesTheLimit", session.uuid, "anonymousTimelimitReached", "45 minute");
		// The host's expiry is what ends the session for the participant. awaitEnded checks that
		// the participant disconnects but keeps its project open.
		presence.sessionExpired();
		waitUntil(() -> !session.clientService.isConnected(), "the expired session to end");
		guestIde.call(Guest.class, "awaitEnded", session.uuid);
		// Close Project is pressed in the limit dialog, which stays open since reachesTheLimit.
		guestIde.call(Guest.class, "closesTheProject", session.uuid);
	}

	/** At the registered limit the participant closes the project before the server ends the session. */
	@Test
	void participantClosesTheProjectAtTheRegisteredLimit() throws Exception {
		Session session = hostAndJoin();
		IPresenceService presence = session.clientService.getService(IPresenceService.class).get(5, TimeUnit.SECONDS);

		// No sessionExpired call here: the participant leaves on its own, and the host must see it
		// go.
		guestIde.call(Guest.class, "reachesTheLimit", session.uuid, "registeredTimelimitReached", "60 minute");
		guestIde.call(Guest.class, "closesTheProject", session.uuid);
		waitUntil(() -> Arrays.stream(presence.getParticipants()).noneMatch(p -> p.id.equals(guestId)),
				"the host to see the guest leave");
	}

	/** The guest's side: runs in the second IDE. */
	public static final class Guest {
		/**
		 * Set by reachesTheLimit and read by closesTheProject. Each is a separate call into the
		 * second IDE, so this static is the only state carried between them.
		 */
		private static int shownBefore;

		private static ClSession session(String uuid) {
			return ClSessionManager.getInstance().getFor(uuid).get();
		}

		private static IClPresenceServiceClient presence(String uuid) throws Exception {
			return (IClPresenceServiceClient) session(uuid).clientService.getConnection()
					.getService(IClPresenceServiceClient.class).get(5, TimeUnit.SECONDS);
		}

		public static void isWarned(String uuid) throws Exception {
			IClPresenceServiceClient presence = presence(uuid);
			int before = Notifications.Bus.getNotifications().size();
			// on the Swing thread, so the session's tool window (created there) is never half made when they come
			SwingUtilities.invokeAndWait(() -> {
				// Both warnings arrive in one Swing task, so the titles are counted only after
				// both have run.
				presence.timeLimitWarningV2("Free plan", 300, "anonymous");
				presence.timeLimitWarningV2("Free plan", 30, "anonymous");
			});
			assertEquals(List.of("5 Minutes Left", "30 Seconds Left"), titlesSince(before));
			// The participant cannot register itself, so its text points to the host.
			assertTrue(last().getContent().contains("ask the host to register"));
		}

		/** The server calls the limit method; the participant's limit dialog tells it. */
		public static void reachesTheLimit(String uuid, String method, String text) throws Exception {
			shownBefore = Messages.getShownMessages().size();
			// The limit method is looked up by name and called without arguments.
			IClPresenceServiceClient.class.getMethod(method).invoke(presence(uuid));
			// The dialog text is spread over several components and is joined by textOf.
			String shown = textOf(awaitDialog("CodeTogether Session Ended").getContentPanel());
			assertTrue(shown.contains(text), shown);
		}

		/** The server's end of the session after the limit: the client disconnects, the project stays. */
		public static void awaitEnded(String uuid) {
			ClSession session = session(uuid);
			waitUntil(() -> !session.clientService.isConnected(), "the guest to be disconnected");
			// The project must still be open after the disconnect, because Close Project in the
			// dialog closes it later.
			assertFalse(session.project.isDisposed());
		}

		/** Close Project in the limit dialog closes the session project; no other end dialog was shown. */
		public static void closesTheProject(String uuid) throws Exception {
			ClSession session = session(uuid);
			press("Close Project");
			waitUntil(() -> session.project.isDisposed(), "the session project to close");
			assertTrue(ClSessionManager.getInstance().getFor(uuid).isEmpty());
			assertFalse(session.clientService.isConnected());
			// No dialog may have been shown since the limit dialog, so the session end shows no
			// second end dialog.
			assertEquals(shownBefore, Messages.getShownMessages().size());
		}

		/**
		 * Joins the text of every JTextComponent, depth first. Components that are not text
		 * contribute "", and nested text components inside a text component are not visited.
		 */
		private static String textOf(Component component) {
			if (component instanceof JTextComponent) {
				return ((JTextComponent) component).getText();
			}
			return component instanceof Container ? Arrays.stream(((Container) component).getComponents())
					.map(Guest::textOf).collect(Collectors.joining()) : "";
		}
	}
}
