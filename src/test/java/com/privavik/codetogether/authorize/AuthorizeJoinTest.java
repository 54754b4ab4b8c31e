/*
 * Tests how the host admits or refuses a joiner from start to finish. The host runs in this IDE,
 * and the joiner runs in one shared SecondIde that is driven by calling JoiningTest.Guest steps by
 * name. Each test hosts a new project into the hosted field. Afterwards, tearDown clears
 * remembered devices, writes the authorize preference back to prompt, and ends a session that is
 * still connected, so no admission state carries over into the next test. The first two tests go
 * through the dialogs. The third calls ISessionService directly with a payload encrypted the way
 * the encrypt helper builds it.
 */
package com.privavik.codetogether.authorize;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.host;
import static com.privavik.codetogether.support.Ides.openDialogs;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.ISessionService;
import com.privavik.codetogether.apis.structs.AuthorizeJoinRequestPayload;
import com.privavik.codetogether.apis.structs.AuthorizeJoinResult;
import com.privavik.codetogether.apis.structs.JoinResult;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.joining.JoiningTest;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.SessionPermissions.AuthorizeMode;
import com.privavik.codetogether.ui.settings.SettingsService;
import com.privavik.codetogether.util.EncryptionUtil;

/**
 * The host admits or rejects a joiner: the authorize dialog, automatic mode, remembered devices, the team key, and
 * joinSession's check. The joiner runs in a {@link SecondIde} and joins with JoiningTest's guest steps.
 */
class AuthorizeJoinTest {
	/**
	 * Action id used to end a hosted session; the tests expect perform's future to complete with
	 * true within ten seconds.
	 */
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";
	/**
	 * Stores the default authorize mode, which persists between sessions, so tearDown writes
	 * prompt back after the automatic-mode test has stored its choice.
	 */
	private static final String AUTH_PREF = "codetogether.permissions.default.auth";

	private static SecondIde guestIde;
	private Session hosted;

	@BeforeAll
	static void secondIde() throws Exception {
		// Checks the display first, so without one the class is skipped before the server and the
		// second IDE start.
		assumeDisplay();
		server();
		guestIde = new SecondIde();
	}

	@AfterEach
	void tearDown() throws Exception {
		// Remembered devices outlive the session, so without this the guest's device would skip
		// the dialog in later tests.
		CodeTogetherCore.forgetRememberedDevices();
		SettingsService.getInstance().storePrefToFile(AUTH_PREF, "prompt");
		// Ends only a session that is still connected, because a test may already have ended its
		// own.
		if (hosted != null && hosted.clientService.isConnected()) {
			perform(hosted.project, END).get(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * True only while an authorize dialog is open at the moment of the call.
	 */
	private static boolean asked() {
		return openDialogs().stream().anyMatch(d -> d.getTitle().startsWith("Authorize New Participant"));
	}

	@Test
	void hostRejectsThenAuthorizesAndRemembersTheDevice() throws Exception {
		hosted = host(openProject("host"));

		// The guest waits for the refusal text before asking again, so the two requests never
		// overlap.
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		awaitDialog("Authorize New Participant");
		press("Reject");
		guestIde.call(JoiningTest.Guest.class, "awaitRefused", "The host denied your request to join");

		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		awaitDialog("Authorize New Participant");
		// Ticking this before Authorize remembers the device, which the third request depends on.
		press("Always allow Anonymous User to connect from this device");
		press("Authorize");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		guestIde.call(JoiningTest.Guest.class, "leave");

		// the remembered device is admitted without asking
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		// The join has already completed, so an authorize dialog would have had to be open by now.
		assertFalse(asked());
		assertTrue(perform(hosted.project, END).get(10, TimeUnit.SECONDS));
		guestIde.call(JoiningTest.Guest.class, "awaitEnded");
	}

	@Test
	void automaticModeFromTheStartDialogIsKept() throws Exception {
		// The label chooses the automatic mode in the Start dialog, so the guest joins without a
		// dialog.
		Session session = hosted = host(openProject("host"), "Accept automatically");
		guestIde.call(JoiningTest.Guest.class, "askToJoin");
		guestIde.call(JoiningTest.Guest.class, "awaitJoined");
		assertFalse(asked());
		assertTrue(perform(session.project, END).get(10, TimeUnit.SECONDS));
		guestIde.call(JoiningTest.Guest.class, "awaitEnded");

		// the next Start dialog opens with the stored choice
		hosted = host(openProject("host"));
		assertEquals(AuthorizeMode.AUTHORIZE_AUTOMATIC, hosted.clientService.getConnection().getPermissions().authorize());
	}

	/** Calls arriving as the server relays them: a team member's payload, an unreadable one, joinSession's signature. */
	@Test
	void teamKeyAdmitsUnreadablePayloadFailsAndJoinNeedsTheSignature() throws Exception {
		Session session = hosted = host(openProject("host"));
		ISessionService service = session.clientService.getService(ISessionService.class).get(5, TimeUnit.SECONDS);
		String invite = session.clientService.getInviteURL();
		// The last path segment of the invite URL is the password that, together with the session
		// uuid, keys the payload in encrypt.
		String password = invite.substring(invite.lastIndexOf('/') + 1);

		AuthorizeJoinRequestPayload payload = new AuthorizeJoinRequestPayload();
		payload.clientFingerprint = "browser-team-member";
		payload.participantName = "Teammate";
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		payload.clientKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
		// The payload carries the session's own team key; the test expects it to be accepted with
		// no dialog, as the final asked() check shows.
		payload.sessionTeamKey = session.clientService.getConnection().getSessionTeamKey();
		AuthorizeJoinResult admitted = service.authorizeJoin(encrypt(payload, password, session.uuid))
				.get(5, TimeUnit.SECONDS);
		assertEquals(0, admitted.result);
		assertNotNull(admitted.payload);

		assertEquals(4, service.authorizeJoin("not|encrypted").get(5, TimeUnit.SECONDS).result);

		JoinResult forged = service.joinSession(session.uuid, "Guest", "forged").get(5, TimeUnit.SECONDS);
		assertEquals(1, forged.result);
		// A valid signature is the session uuid encrypted by the host's own connection, whereas a
		// made-up string gets a different result.
		String signature = session.clientService.getConnection().encrypt(session.uuid, false);
		JoinResult joined = service.joinSession(session.uuid, "Guest", signature).get(5, TimeUnit.SECONDS);
		assertEquals(0, joined.result);
		// on a private server the team key goes to the joiner encrypted with the session key
		assertEquals(payload.sessionTeamKey, session.clientService.getConnection().decrypt(joined.sessionTeamKey, false));
		assertFalse(asked());
	}

	/**
	 * Derives the key as the first 16 bytes of the SHA-256 digest of password plus uuid, giving
	 * 128 of the digest's 256 bits, then encrypts the payload's JSON with AES-GCM.
	 */
	private static String encrypt(AuthorizeJoinRequestPayload payload, String password, String uuid) throws Exception {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
				.digest((password + uuid).getBytes(StandardCharsets.UTF_8)), 16);
		return EncryptionUtil.encrypt(JsonUtil.toJson(payload), false, Cipher.getInstance("AES/GCM/NoPadding"),
				new SecretKeySpec(key, "AES"));
	}
}
