package com.privavik.codetogether.reconnect;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.awaitHostedSession;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;

import com.intellij.openapi.project.Project;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.action.JoinSessionAction;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.IDEClientService.IDEClientStatus;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * The network drops (the server's sockets to the session go silent): the host's 15 s and the participant's 30 s
 * watchdogs give their sockets up, and both come back — the host on /remote/v2/host, the participant by joining
 * again; or the user cancels the reconnect.
 */
class ReconnectTest {
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";

	private Session hosted;

	@AfterEach
	void tearDown() throws Exception {
		SettingsService.getInstance().storePrefToFile("codetogether.permissions.default.auth", "prompt");
		new java.util.ArrayList<>(ClSessionManager.getInstance().getAllActiveSessions())
				.forEach(ClSessionManager.getInstance()::disposeAndRemove);
		if (hosted != null && hosted.clientService.isConnected()) {
			perform(hosted.project, END).get(10, TimeUnit.SECONDS);
		}
	}

	private Session host(String... choices) throws Exception {
		server();
		Project project = openProject("host");
		perform(project, START);
		awaitDialog("Start CodeTogether Session");
		for (String choice : choices) {
			press(choice);
		}
		press("Start");
		waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
		hosted = SessionManager.getInstance().getFor(project).get();
		awaitHostedSession(hosted.uuid);
		waitUntil(() -> hosted.clientService.getConnection().allowReconnect(), "the first room list");
		return hosted;
	}

	@Test
	void hostComesBackAfterTheNetworkDrops() throws Exception {
		assumeDisplay();
		Session session = host();
		Object connection = session.clientService.getConnection();

		assertTrue(server().cutOff(session.uuid));
		waitUntil(() -> session.clientService.getStatus() == IDEClientStatus.reconnecting, "the host to notice");
		waitUntil(() -> session.clientService.getStatus() == IDEClientStatus.connected, "the host to come back");
		assertEquals(connection, session.clientService.getConnection()); // same session and keys, new socket
		awaitHostedSession(session.uuid);
	}

	@Disabled("passes once joining opens the session project: until then the first join blocks the participant's "
			+ "worker pool (file tree, 30 s) and the rejoin waits behind it")
	@Test
	void participantJoinsAgainAfterTheNetworkDrops() throws Exception {
		assumeDisplay();
		Session session = host("Accept automatically");
		JoinSessionAction.createAndJoinSession(session.clientService.getInviteURL(), "Guest", openProject("guest"));
		ClSession guest = ClSessionManager.getInstance().getFor(session.uuid).get();
		waitUntil(guest.clientService::isConnected, "the joiner to connect");

		assertTrue(server().cutOff(session.uuid));
		waitUntil(() -> ClSessionManager.getInstance().getFor(session.uuid).filter(s -> s != guest)
				.map(s -> s.clientService.isConnected()).orElse(false), "the participant to join again");
		assertNotSame(guest, ClSessionManager.getInstance().getFor(session.uuid).get());
	}

	@Test
	void hostCancelsTheReconnect() throws Exception {
		assumeDisplay();
		Session session = host();
		assertTrue(server().cutOff(session.uuid));
		waitUntil(() -> session.clientService.getStatus() == IDEClientStatus.reconnecting, "the host to notice");
		session.clientService.cancelReconnect(); // the presence view's cancel link
		assertEquals(IDEClientStatus.disconnected, session.clientService.getStatus());
		Thread.sleep(2000); // past the first retry
		assertEquals(IDEClientStatus.disconnected, session.clientService.getStatus());
		assertTrue(!session.clientService.isConnected());
	}
}
