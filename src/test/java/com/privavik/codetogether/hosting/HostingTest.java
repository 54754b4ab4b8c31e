/*
 * Drives one IDE through a whole hosting round. It starts a session from its action and confirms
 * the start dialog, then waits for SessionManager to report the project connected. Next it copies
 * the invite link and checks it against the server's base URL and the session uuid. Finally it
 * ends the session and checks it is gone. Each step needs the previous one: inviting and ending
 * act on the connected session.
 */
package com.privavik.codetogether.hosting;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitHostedSession;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.intellij.openapi.project.Project;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;

/** Start hosting from the action, copy the invite link, end the session. */
class HostingTest {
	private static final String START = "com.privavik.codetogether.ui.action.StartSessionAction";
	private static final String INVITE = "com.privavik.codetogether.ui.action.InviteUserAction";
	private static final String END = "com.privavik.codetogether.ui.action.EndSessionAction";

	@Test
	void hostStartsInvitesAndEnds() throws Exception {
		assumeDisplay();
		String base = server().getBaseURL();
		Project project = openProject("host");

		perform(project, START);
		awaitDialog("Start CodeTogether Session");
		press("Start");
		// The session is read only after isConnectedFor holds, so the Optional from getFor has a
		// value to unwrap.
		waitUntil(() -> SessionManager.getInstance().isConnectedFor(project), "the session to connect");
		Session session = SessionManager.getInstance().getFor(project).get();
		awaitHostedSession(session.uuid);

		assertTrue(perform(project, INVITE).get(10, TimeUnit.SECONDS));
		awaitDialog("Invite URL Copied");
		press("OK");
		String invite = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// The link must begin with the base URL, "/#/", the session uuid and a slash; what follows
		// is not checked, and the link is shown if the check fails.
		assertTrue(invite.startsWith(base + "/#/" + session.uuid + "/"), invite);

		assertTrue(perform(project, END).get(10, TimeUnit.SECONDS));
		// Waits on the captured session's own client, then requires the manager to hold no session
		// for the project.
		waitUntil(() -> !session.clientService.isConnected(), "the session to end");
		assertTrue(SessionManager.getInstance().getFor(project).isEmpty());
	}
}
