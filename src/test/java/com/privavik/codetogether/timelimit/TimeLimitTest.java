package com.privavik.codetogether.timelimit;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.awaitHostedSession;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.ui.action.JoinSessionAction;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * The free plan's time limits, which the server enforces after 45 or 60 minutes: the tests cannot wait for them, so
 * they call the incoming presence services on each side as the server does.
 */
class TimeLimitTest {
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";

	private Session hosted;

	@AfterEach
	void tearDown() throws Exception {
		SettingsService.getInstance().storePrefToFile("codetogether.permissions.default.auth", "prompt");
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
		return hosted;
	}

	private static List<String> titlesSince(int from) {
		List<Notification> all = Notifications.Bus.getNotifications();
		return all.subList(from, all.size()).stream().map(Notification::getTitle).collect(Collectors.toList());
	}

	private static Notification last() {
		List<Notification> all = Notifications.Bus.getNotifications();
		return all.get(all.size() - 1);
	}

	@Test
	void hostIsWarnedThenTheAnonymousSessionEndsAndExpires() throws Exception {
		assumeDisplay();
		Session session = host();
		IPresenceService presence = session.clientService.getService(IPresenceService.class).get(5, TimeUnit.SECONDS);
		int before = Notifications.Bus.getNotifications().size();

		presence.timeLimitWarningV2("Free plan", 600, "anonymous");
		presence.timeLimitWarningV2("Free plan", 600, "anonymous");
		assertEquals(List.of("10 Minutes Left"), titlesSince(before));
		presence.timeLimitWarningV2("Free plan", 119, "anonymous");
		assertEquals("1 Minute Left", last().getTitle());
		Notification minute = last();
		((NotificationAction) minute.getActions().get(0)).actionPerformed(null, minute); // Hide
		presence.timeLimitWarningV2("Free plan", 90, "anonymous");
		presence.timeLimitWarningV2("Free plan", 30, "anonymous");
		assertEquals(List.of("10 Minutes Left", "1 Minute Left", "30 Seconds Left"), titlesSince(before));

		presence.anonymousTimelimitReached();
		awaitDialog("CodeTogether Session Ended");
		press("Close");
		presence.sessionExpired();
		waitUntil(() -> !session.clientService.isConnected(), "the expired session to end");
		assertTrue(SessionManager.getInstance().getFor(session.project).isEmpty());
	}

	/** The limit dialog (anonymousTimelimitReached) builds on the session project, which joining opens. */
	@Test
	void participantIsWarned() throws Exception {
		assumeDisplay();
		Session session = host("Accept automatically");
		JoinSessionAction.createAndJoinSession(session.clientService.getInviteURL(), "Guest", openProject("guest"));
		ClSession guest = ClSessionManager.getInstance().getFor(session.uuid).get();
		waitUntil(guest.clientService::isConnected, "the joiner to connect");
		IClPresenceServiceClient presence = guest.clientService.getConnection()
				.getService(IClPresenceServiceClient.class).get(5, TimeUnit.SECONDS);
		int before = Notifications.Bus.getNotifications().size();

		presence.timeLimitWarningV2("Free plan", 300, "anonymous");
		presence.timeLimitWarningV2("Free plan", 30, "anonymous");
		assertEquals(List.of("5 Minutes Left", "30 Seconds Left"), titlesSince(before));
		assertTrue(last().getContent().contains("ask the host to register"));
	}
}
