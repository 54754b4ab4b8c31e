package com.privavik.codetogether.reconnect;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitHostedSession;
import static com.privavik.codetogether.support.Ides.host;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.IDEClientService.IDEClientStatus;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * The network drops (the server's sockets to the session go silent): the host's 15 s and the participant's 30 s
 * watchdogs give their sockets up, and both come back — the host on /remote/v2/host, the participant (in a
 * {@link SecondIde}) by joining again; or each cancels the reconnect. Both cases share one drop, under two sessions.
 */
class ReconnectTest {
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";

	/**
	 * Sessions in hosting order: index 0 comes from the first hostAndJoin, index 1 from the
	 * second. tearDown ends each one that is still connected.
	 */
	private final List<Session> hosted = new ArrayList<>();

	@AfterEach
	void tearDown() throws Exception {
		// Puts admission back to prompting so later tests do not inherit the automatic admission
		// used here.
		SettingsService.getInstance().storePrefToFile("codetogether.permissions.default.auth", "prompt");
		for (Session session : hosted) {
			// A session that already ended, or whose reconnect was cancelled, is not ended a
			// second time.
			if (session.clientService.isConnected()) {
				perform(session.project, END).get(10, TimeUnit.SECONDS);
			}
		}
	}

	/** Hosts, admitting automatically, and that IDE's guest joins; the guest's participant id. */
	private String hostAndJoin(SecondIde guestIde) throws Exception {
		Session session = host(openProject("host"), "Accept automatically");
		hosted.add(session);
		// The guest asks to join only once the host's connection allows reconnecting, which
		// happens after the first room list has arrived.
		waitUntil(() -> session.clientService.getConnection().allowReconnect(), "the first room list");
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		return (String) guestIde.call(JoiningTest.Guest.class, "awaitJoined");
	}

	@Test
	void bothSidesComeBackOrEachCancelsAfterTheNetworkDrops() throws Exception {
		assumeDisplay();
		server();
		SecondIde keptIde = new SecondIde();
		SecondIde cancelledIde = new SecondIde();
		String guestId = hostAndJoin(keptIde);
		hostAndJoin(cancelledIde);
		Session kept = hosted.get(0);
		Session cancelled = hosted.get(1);
		// Captured before the drop, so the equality check after the return shows the host kept
		// this connection.
		Object connection = kept.clientService.getConnection();

		// Both sessions are cut before either watchdog notices, so both run through the same drop.
		assertTrue(server().cutOff(kept.uuid));
		assertTrue(server().cutOff(cancelled.uuid));
		waitUntil(() -> kept.clientService.getStatus() == IDEClientStatus.reconnecting, "the host to notice");
		waitUntil(() -> cancelled.clientService.getStatus() == IDEClientStatus.reconnecting, "the other to notice");
		// Cancelled only once it reads reconnecting, so this cancels a reconnect that is already
		// under way.
		cancelled.clientService.cancelReconnect(); // the presence view's Disconnect link
		waitUntil(() -> kept.clientService.getStatus() == IDEClientStatus.connected, "the host to come back");
		// The host resumes the same connection on a new socket; it does not get a new one.
		assertEquals(connection, kept.clientService.getConnection()); // same session and keys, new socket
		awaitHostedSession(kept.uuid);

		// This guest cancels its own reconnect while the other guest joins again.
		cancelledIde.call(Guest.class, "cancelOnceDropped", cancelled.uuid);
		// Joining again gives the guest a new participant id, so the host looks for that id, not
		// guestId.
		String again = (String) keptIde.call(Guest.class, "awaitRejoined", kept.uuid, guestId);
		IPresenceService presence = kept.clientService.getService(IPresenceService.class).get(10, TimeUnit.SECONDS);
		waitUntil(() -> Arrays.stream(presence.getParticipants()).anyMatch(p -> p.id.equals(again)),
				"the host to see the guest again");
		// Checked after the guest side has finished, which gives the cancel time to settle.
		assertEquals(IDEClientStatus.disconnected, cancelled.clientService.getStatus());
		assertFalse(cancelled.clientService.isConnected());
		// Once this session is ended, tearDown finds nothing connected. The guest then closes the
		// ended session's project.
		assertTrue(perform(kept.project, END).get(10, TimeUnit.SECONDS));
		keptIde.call(Guest.class, "closeEnded", kept.uuid);
	}

	/** A guest who leaves while the host is away is gone from the host's list once the host is back. */
	@Test
	void aGuestWhoLeftWhileTheHostWasAwayIsGone() throws Exception {
		assumeDisplay();
		server();
		SecondIde guestIde = new SecondIde();
		String guestId = hostAndJoin(guestIde);
		Session session = hosted.get(0);
		IPresenceService presence = session.clientService.getService(IPresenceService.class).get(10, TimeUnit.SECONDS);
		waitUntil(() -> presence.getParticipantByID(guestId) != null, "the host to see the guest");

		assertTrue(server().cutOff(session.uuid));
		// The guest leaves while the host's socket is cut, so the host can learn of it only after
		// coming back.
		guestIde.call(JoiningTest.Guest.class, "leave");
		waitUntil(() -> session.clientService.getStatus() == IDEClientStatus.reconnecting, "the host to notice");
		waitUntil(() -> session.clientService.getStatus() == IDEClientStatus.connected, "the host to come back");
		waitUntil(() -> presence.getParticipantByID(guestId) == null, "the host to learn the guest left");
	}

	/** The guest's side: runs in the second IDE. */
	public static final class Guest {
		private static ClSession current(String uuid) {
			// Null when the second IDE holds no session for that uuid; the waits below treat that
			// as not yet.
			return ClSessionManager.getInstance().getFor(uuid).orElse(null);
		}

		/** Waits until a new session has joined again and opened its project; its participant id. */
		public static String awaitRejoined(String uuid, String before) throws Exception {
			waitUntil(() -> {
				ClSession s = current(uuid);
				// A different participant id tells a fresh join apart from the dropped session
				// that is still listed.
				return s != null && !s.participant.id.equals(before) && s.clientService.isConnected() && s.project != null;
			}, "the guest to join again");
			ClSession again = current(uuid);
			IClPresenceServiceClient presence = again.clientService.getConnection()
					.getService(IClPresenceServiceClient.class).get(10, TimeUnit.SECONDS);
			// Returns only once the guest sees the host again, so the host-side checks that follow
			// meet a whole session.
			waitUntil(() -> Arrays.stream(presence.getParticipants()).anyMatch(p -> "host".equals(p.id)),
					"the guest to see the host again");
			return again.participant.id;
		}

		/** The host ended the session: Close Project in the end dialog closes the rejoined session's project. */
		public static void closeEnded(String uuid) throws Exception {
			// Looked up before the press, because pressing closes the project this lookup depends
			// on.
			ClSession session = current(uuid);
			press("Close Project");
			waitUntil(() -> session.project.isDisposed(), "the session project to close");
		}

		/** Cancels the reconnect once the watchdog gave the socket up: nothing joins again past the first retry. */
		public static void cancelOnceDropped(String uuid) throws Exception {
			ClSession session = current(uuid);
			waitUntil(() -> !session.clientService.isConnected(), "the guest to notice");
			session.clientService.cancelReconnect(); // the presence view's Disconnect link
			// Two seconds outlasts the first retry. If the cancel had not held, a rejoined session
			// would have replaced this one by then.
			Thread.sleep(2000); // past the first retry
			// The same object means no new session was joined for this uuid.
			assertSame(session, current(uuid));
			assertFalse(session.clientService.isConnected());
		}
	}
}
