/*
 * Runs, when a display is present, a sign-up, sign-out and sign-in flow in a second IDE with its
 * own class loader, aimed at the account host of the local replacement server. The second IDE
 * forces public mode, trusts all SSL and sets the account host name, then drives the Log In
 * dialog: it registers a new address, logs out, tries to register that address again and expects a
 * refusal, then logs in instead. The finally block undoes the property, the user name and the SSL
 * setting it changed.
 */
package com.privavik.codetogether.teams;

import static com.privavik.codetogether.support.Ides.assumeDisplay;
import static com.privavik.codetogether.support.Ides.awaitDialog;
import static com.privavik.codetogether.support.Ides.isShown;
import static com.privavik.codetogether.support.Ides.openProject;
import static com.privavik.codetogether.support.Ides.perform;
import static com.privavik.codetogether.support.Ides.press;
import static com.privavik.codetogether.support.Ides.server;
import static com.privavik.codetogether.support.Ides.waitUntil;
import static com.privavik.codetogether.teams.TeamsTest.fill;
import static com.privavik.codetogether.teams.TeamsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.privavik.codetogether.support.SecondIde;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.settings.SettingsService;

/**
 * Public mode: an IDE signs up, out and in with the account stand-in of the replacement server (over HTTPS, by host
 * name, as the account client asks), which knows every account as unpaid.
 */
public class AccountTest {
	private static final String LOGIN = "com.privavik.codetogether.ui.action.LoginAction";
	private static final String LOGOUT = "com.privavik.codetogether.ui.action.LogoutAction";

	@Test
	void registerLogOutAndLogIn() throws Exception {
		assumeDisplay();
		String accountHost = server().getAccountHost();
		// The call runs in the second loader, so only a JDK String crosses over, and PublicIde's
		// static state there is apart from this loader's.
		new SecondIde().call(PublicIde.class, "signUpOutAndIn", accountHost);
	}

	/** Runs in a second IDE started in public mode. */
	public static final class PublicIde {
		public static void signUpOutAndIn(String accountHost) throws Exception {
			System.setProperty("codetogether.force.public.mode", "true");
			SettingsService.getInstance().storePrefToFile("codetogether.trust.all.ssl", "true");
			AuthenticationService.WS_HOSTNAME = accountHost; // as the environment variable codetogether.ws.base sets it
			try {
				Project project = openProject("account");
				// The nanoTime suffix makes the address new on each run, so the first Register is
				// not refused as already registered.
				String email = "ann" + System.nanoTime() + "@example.org";
				fill(logIn(project), 1, email, "secret", "ann" + System.nanoTime());
				press("Register");
				waitUntil(AuthenticationService.getInstance()::isAuthenticated, "signed in");

				// perform completes with whether the action ran; waiting at most 10 seconds keeps
				// a stuck action from hanging the test.
				assertTrue(perform(project, LOGOUT).get(10, TimeUnit.SECONDS));
				assertFalse(AuthenticationService.getInstance().isAuthenticated());

				DialogWrapper dialog = logIn(project);
				// The same address with a different user name, so the refusal below can only come
				// from the address.
				fill(dialog, 1, email, "secret", "bob" + System.nanoTime());
				press("Register");
				waitUntil(() -> find(dialog.getContentPanel(), JLabel.class).stream()
						.anyMatch(l -> "This e-mail address is already registered.".equals(l.getText())), "the refusal");
				// No field is filled again before Log In, so this step uses the e-mail and
				// password entered above, still in the dialog.
				press("Log in to my account");
				press("Log In");
				waitUntil(AuthenticationService.getInstance()::isAuthenticated, "signed in again");
				assertEquals(email, AuthenticationService.getInstance().getEmail());
				assertTrue(perform(project, LOGOUT).get(10, TimeUnit.SECONDS));
			} finally {
				System.clearProperty("codetogether.force.public.mode");
				AuthenticationService.getInstance().setUserName(null); // registering names the user
				SettingsService.getInstance().storePrefToFile("codetogether.trust.all.ssl", "false");
			}
		}

		private static DialogWrapper logIn(Project project) {
			waitUntil(() -> isShown(project, LOGIN), "Log In to be offered");
			perform(project, LOGIN);
			// The returned dialog is the one that fill writes into and where the refusal label is
			// searched.
			return awaitDialog("CodeTogether Account");
		}
	}
}
