package com.privavik.codetogether.authorize;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.awaitHostedSession;
import static com.privavik.codetogether.support.Ides.openDialogs;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.ISessionService;
import com.privavik.codetogether.apis.structs.AuthorizeJoinRequestPayload;
import com.privavik.codetogether.apis.structs.AuthorizeJoinResult;
import com.privavik.codetogether.apis.structs.JoinResult;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.action.JoinSessionAction;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.SessionPermissions.AuthorizeMode;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.EncryptionUtil;

/**
 * The host admits or rejects a joiner: the authorize dialog, automatic mode, remembered devices, the team key, and
 * joinSession's check. The joiner runs the join action's own continuation ({@code JoinSessionAction.createAndJoinSession}):
 * the action itself refuses a session hosted in the same IDE, which host and joiner are in these tests.
 */
class AuthorizeJoinTest {
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";

	private Session hosted;

	@AfterEach
	void tearDown() throws Exception {
		CodeTogetherCore.forgetRememberedDevices();
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		new java.util.ArrayList<>(ClSessionManager.getInstance().getAllActiveSessions())
				.forEach(ClSessionManager.getInstance()::disposeAndRemove);
		if (hosted != null && hosted.clientService.isConnected()) {
			perform(hosted.project, END).get(10, TimeUnit.SECONDS);
		}
		openDialogs().forEach(d -> javax.swing.SwingUtilities.invokeLater(() -> d.close(1)));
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
		return hosted;
	}

	private ClSession join(Session session) throws Exception {
		JoinSessionAction.createAndJoinSession(session.clientService.getInviteURL(), "Guest", openProject("guest"));
		return ClSessionManager.getInstance().getFor(session.uuid).get();
	}

	private static boolean told(String text) {
		return Notifications.Bus.getNotifications().stream().anyMatch(n -> n.getContent().contains(text));
	}

	@Test
	void hostRejectsThenAuthorizesAndRemembersTheDevice() throws Exception {
		assumeDisplay();
		Session session = host();

		join(session);
		awaitDialog("Authorize New Participant");
		press("Reject");
		waitUntil(() -> told("The host denied your request to join"), "the joiner to be told it was denied");

		ClSession guest = join(session);
		awaitDialog("Authorize New Participant");
		press("Always allow Guest to connect from this device");
		press("Authorize");
		waitUntil(guest.clientService::isConnected, "the admitted joiner to connect");

		// the remembered device is admitted without asking
		ClSession again = join(session);
		waitUntil(again.clientService::isConnected, "the remembered joiner to connect");
		assertTrue(openDialogs().stream().noneMatch(d -> d.getTitle().startsWith("Authorize New Participant")));
	}

	@Test
	void automaticModeFromTheStartDialogIsKept() throws Exception {
		assumeDisplay();
		Session session = host("Accept automatically");
		ClSession guest = join(session);
		waitUntil(guest.clientService::isConnected, "the joiner to connect without the host's answer");
		assertTrue(openDialogs().stream().noneMatch(d -> d.getTitle().startsWith("Authorize New Participant")));
		perform(session.project, END).get(10, TimeUnit.SECONDS);
		waitUntil(() -> !session.clientService.isConnected(), "the session to end");

		// the next Start dialog opens with the stored choice
		Session next = host();
		assertEquals(AuthorizeMode.AUTHORIZE_AUTOMATIC, next.clientService.getConnection().getPermissions().authorize());
	}

	/** Calls arriving as the server relays them: a team member's payload, an unreadable one, joinSession's signature. */
	@Test
	void teamKeyAdmitsUnreadablePayloadFailsAndJoinNeedsTheSignature() throws Exception {
		assumeDisplay();
		Session session = host();
		ISessionService service = session.clientService.getService(ISessionService.class).get(5, TimeUnit.SECONDS);
		String invite = session.clientService.getInviteURL();
		String password = invite.substring(invite.lastIndexOf('/') + 1);

		AuthorizeJoinRequestPayload payload = new AuthorizeJoinRequestPayload();
		payload.clientFingerprint = "browser-team-member";
		payload.participantName = "Teammate";
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		payload.clientKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
		payload.sessionTeamKey = session.clientService.getConnection().getSessionTeamKey();
		AuthorizeJoinResult admitted = service.authorizeJoin(encrypt(payload, password, session.uuid))
				.get(5, TimeUnit.SECONDS);
		assertEquals(0, admitted.result);
		assertNotNull(admitted.payload);

		assertEquals(4, service.authorizeJoin("not|encrypted").get(5, TimeUnit.SECONDS).result);

		JoinResult forged = service.joinSession(session.uuid, "Guest", "forged").get(5, TimeUnit.SECONDS);
		assertEquals(1, forged.result);
		String signature = session.clientService.getConnection().encrypt(session.uuid, false);
		JoinResult joined = service.joinSession(session.uuid, "Guest", signature).get(5, TimeUnit.SECONDS);
		assertEquals(0, joined.result);
		// on a private server the team key goes to the joiner encrypted with the session key
		assertEquals(payload.sessionTeamKey, session.clientService.getConnection().decrypt(joined.sessionTeamKey, false));
		assertFalse(openDialogs().stream().anyMatch(d -> d.getTitle().startsWith("Authorize New Participant")));
	}

	private static String encrypt(AuthorizeJoinRequestPayload payload, String password, String uuid) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest((password + uuid).getBytes(StandardCharsets.UTF_8)), 16);
		return EncryptionUtil.encrypt(JsonUtil.toJson(payload), false, Cipher.getInstance("AES/GCM/NoPadding"),
				new SecretKeySpec(key, "AES"));
	}
}
