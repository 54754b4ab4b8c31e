/*
 * Lets the user log in or register from a modal dialog whose OK button runs the server calls on a
 * pooled thread and reports back on the UI thread. doOKAction validates, copies the field values,
 * disables input and sets busy. The pooled task calls login or register, and both turn each
 * request's future into an error string through errorOf. finished then either closes with OK or
 * re-enables input and shows the error. register chains email check, username check, registration
 * and login, stopping at the first error.
 */
package com.privavik.codetogether.ui.dialog;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.AuthenticationService.CodeTogetherUsersWSResponse;
import com.privavik.codetogether.ui.IAuthenticationService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

/**
 * Logs in to a CodeTogether account, or creates one and then logs in. The dialog sends the
 * requests itself when OK is pressed (off the UI thread) and closes with OK only once the login
 * succeeded, so the token is stored by then; a failure is shown in the dialog, which stays open.
 * Registering checks the email and the username with the server first.
 */
public class CredentialsDialog extends DialogWrapper {

	/**
	 * The theme's error label colour, falling back to a fixed red for light themes and the
	 * standard red for dark ones.
	 */
	private static final Color ERROR_COLOR = JBColor.namedColor("Label.errorForeground",
			new JBColor(new Color(0xC7222D), JBColor.RED));

	private final boolean joinInsidersForced;

	private JRadioButton loginMode;
	private JRadioButton registerMode;
	private JTextField email;
	private JPasswordField password;
	private JLabel userNameLabel;
	private JTextField userName;
	private JCheckBox joinInsiders;
	private JLabel status;

	/**
	 * Set in doOKAction and cleared in finished; while it is true a further OK press returns at
	 * once, so only one request runs at a time.
	 */
	private volatile boolean busy;
	/**
	 * Written only in finished on success, so before a successful close this stays false and
	 * registeredUserName stays null.
	 */
	private boolean register;
	private String registeredUserName;

	/**
	 * @param joinInsidersForced
	 *            registration always joins the insiders program (the box is ticked and locked)
	 */
	public CredentialsDialog(boolean joinInsidersForced) {
		super(true);
		this.joinInsidersForced = joinInsidersForced;
		init();
		setTitle("CodeTogether Account");
		// Must run after init, because init builds the panel through createCenterPanel and the
		// fields updateMode touches are null before that; it hides the registration rows for the
		// default login mode.
		updateMode();
	}

	/**
	 * Whether the account was created in this dialog.
	 */
	public boolean isRegister() {
		return register;
	}

	/**
	 * The username chosen when registering; null after a plain login.
	 */
	public String getUserName() {
		return registeredUserName;
	}

	@Nullable
	@Override
	protected JComponent createCenterPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		// One constraints object is reused for every cell, so each row resets gridx, insets and
		// weightx before adding its components.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 2, 0);

		loginMode = new JRadioButton("Log in to my account", true);
		registerMode = new JRadioButton("Create a free account");
		// The group makes the two modes exclusive, and both listeners call updateMode so switching
		// shows or hides the username and insiders rows.
		ButtonGroup modes = new ButtonGroup();
		modes.add(loginMode);
		modes.add(registerMode);
		loginMode.addActionListener(e -> updateMode());
		registerMode.addActionListener(e -> updateMode());
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		panel.add(loginMode, c);
		c.gridy++;
		panel.add(registerMode, c);

		email = new JTextField(24);
		password = new JPasswordField(24);
		userName = new JTextField(24);
		userNameLabel = new JLabel("Username:");

		c.gridwidth = 1;
		c.gridy++;
		c.insets = new Insets(8, 0, 2, 8);
		panel.add(new JLabel("Email:"), c);
		c.gridx = 1;
		c.insets = new Insets(8, 0, 2, 0);
		c.weightx = 1;
		panel.add(email, c);

		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		c.insets = new Insets(2, 0, 2, 8);
		panel.add(new JLabel("Password:"), c);
		c.gridx = 1;
		c.insets = new Insets(2, 0, 2, 0);
		c.weightx = 1;
		panel.add(password, c);

		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		c.insets = new Insets(2, 0, 2, 8);
		panel.add(userNameLabel, c);
		c.gridx = 1;
		c.insets = new Insets(2, 0, 2, 0);
		c.weightx = 1;
		panel.add(userName, c);

		joinInsiders = new JCheckBox("Join the insiders program to try new features early");
		joinInsiders.setSelected(joinInsidersForced);
		// When forced, the box is ticked and disabled; setInputEnabled keeps it disabled too.
		joinInsiders.setEnabled(!joinInsidersForced);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 2;
		c.weightx = 0;
		panel.add(joinInsiders, c);

		// A space rather than empty text gives the label a line of height before any status is
		// shown.
		status = new JLabel(" ");
		c.gridy++;
		c.insets = new Insets(8, 0, 0, 0);
		panel.add(status, c);

		// Prefills the email the authentication service already knows, if any.
		String knownEmail = AuthenticationService.getInstance().getEmail();
		if (knownEmail != null) {
			email.setText(knownEmail);
		}
		return panel;
	}

	@Override
	public JComponent getPreferredFocusedComponent() {
		return email;
	}

	@Nullable
	@Override
	protected ValidationInfo doValidate() {
		String mail = email.getText().trim();
		// Examples: "ab" fails (no '@', index -1), "@x" fails (index 0), "a@" fails by its ending,
		// and "a@b" passes.
		if (mail.isEmpty() || mail.indexOf('@') <= 0 || mail.endsWith("@")) {
			return new ValidationInfo("Enter the email address of your account", email);
		}
		if (password.getPassword().length == 0) {
			return new ValidationInfo("Enter your password", password);
		}
		if (registerMode.isSelected() && userName.getText().trim().isEmpty()) {
			return new ValidationInfo("Choose a username", userName);
		}
		return null;
	}

	/**
	 * Sends the login or registration; the dialog closes with OK when it succeeds.
	 */
	@Override
	protected void doOKAction() {
		if (busy) {
			return;
		}
		// Clears validation messages the dialog shows beside fields; a failure found here is shown
		// in the status label instead.
		updateErrorInfo(Collections.emptyList());
		ValidationInfo invalid = doValidate();
		if (invalid != null) {
			showError(invalid.message);
			return;
		}
		// All field values are read here on the UI thread, since the pooled task must not touch
		// Swing components.
		boolean registering = registerMode.isSelected();
		String mail = email.getText().trim();
		String pass = new String(password.getPassword());
		String user = userName.getText().trim();
		boolean insiders = joinInsiders.isSelected();

		busy = true;
		setInputEnabled(false);
		showStatus(registering ? "Creating your account..." : "Logging in...");

		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			String error;
			try {
				error = registering ? register(mail, pass, user, insiders) : login(mail, pass);
			} catch (Exception e) {
				CodeTogetherCore.log(e);
				error = "Could not reach the CodeTogether server. Check your network connection and try again.";
			}
			String failure = error;
			// ModalityState.any() lets the result be delivered while this modal dialog is showing.
			ApplicationManager.getApplication().invokeLater(() -> finished(registering, user, failure),
					ModalityState.any());
		});
	}

	private void finished(boolean registering, String user, String error) {
		busy = false;
		// The dialog may have been closed, for example by Cancel, while the request ran; busy is
		// cleared first either way.
		if (isDisposed()) {
			return;
		}
		if (error == null) {
			// The result fields are set before close, so a caller reading them after the dialog
			// returns sees the successful mode and username.
			register = registering;
			registeredUserName = registering ? user : null;
			close(OK_EXIT_CODE);
			return;
		}
		setInputEnabled(true);
		showError(error);
	}

	/**
	 * @return null once logged in, else the reason it failed
	 */
	private String login(String mail, String pass) {
		CompletableFuture<CodeTogetherUsersWSResponse> result = new CompletableFuture<>();
		AuthenticationService.getInstance().doAuthenticate(result, new IAuthenticationService.Credentials(mail, pass));
		String error = errorOf(result, "Could not log in");
		if (error != null) {
			return error;
		}
		// errorOf returned null, so the future completed normally with a non-null response that is
		// not an error.
		CodeTogetherUsersWSResponse response = result.getNow(null);
		if (response.getToken() == null) {
			return "Could not log in: the server sent no session token";
		}
		return null;
	}

	/**
	 * Checks the email and username, registers, then logs in with the new account.
	 *
	 * @return null once logged in, else the reason it failed
	 */
	private String register(String mail, String pass, String user, boolean insiders) {
		AuthenticationService service = AuthenticationService.getInstance();

		CompletableFuture<CodeTogetherUsersWSResponse> emailCheck = new CompletableFuture<>();
		service.verifyEmail(emailCheck, mail);
		String error = errorOf(emailCheck, "This email address cannot be used");
		if (error != null) {
			return error;
		}

		CompletableFuture<CodeTogetherUsersWSResponse> userCheck = new CompletableFuture<>();
		service.verifyUsername(userCheck, user);
		error = errorOf(userCheck, "This username cannot be used");
		if (error != null) {
			return error;
		}

		CompletableFuture<CodeTogetherUsersWSResponse> registration = new CompletableFuture<>();
		service.doRegister(registration, new IAuthenticationService.Credentials(mail, pass, user, insiders));
		error = errorOf(registration, "Could not create the account");
		if (error != null) {
			return error;
		}
		// Registration ends with a login so the dialog closes in the same logged-in state as a
		// plain login; a login failure message is returned unchanged.
		return login(mail, pass);
	}

	/**
	 * The requests run on the calling thread and complete the future before they return; one that
	 * is left open failed before an answer arrived (the failure is logged by the service).
	 */
	private static String errorOf(CompletableFuture<CodeTogetherUsersWSResponse> result, String fallback) {
		// A future left incomplete means the service returned without an answer; both that and an
		// exceptional completion give the network message rather than the fallback.
		if (!result.isDone() || result.isCompletedExceptionally()) {
			return "Could not reach the CodeTogether server. Check your network connection and try again.";
		}
		CodeTogetherUsersWSResponse response = result.getNow(null);
		if (response == null) {
			return fallback;
		}
		// A server error with a null or blank reason, such as "   ", uses the fallback text for
		// that step.
		if (response.isError()) {
			String reason = response.getReason();
			return reason != null && !reason.trim().isEmpty() ? reason : fallback;
		}
		return null;
	}

	private void updateMode() {
		boolean registering = registerMode.isSelected();
		userNameLabel.setVisible(registering);
		userName.setVisible(registering);
		joinInsiders.setVisible(registering);
		setOKButtonText(registering ? "Register" : "Log In");
		showStatus(" ");
		// Repacks so the window fits the rows just shown or hidden; there is nothing to pack
		// before the window exists.
		if (getWindow() != null) {
			pack();
		}
	}

	private void setInputEnabled(boolean enabled) {
		loginMode.setEnabled(enabled);
		registerMode.setEnabled(enabled);
		email.setEnabled(enabled);
		password.setEnabled(enabled);
		userName.setEnabled(enabled);
		// A forced insiders box stays disabled even when input is enabled again.
		joinInsiders.setEnabled(enabled && !joinInsidersForced);
		setOKActionEnabled(enabled);
	}

	private void showStatus(String text) {
		// The username label's colour stands for normal text, undoing the error colour a previous
		// failure set.
		status.setForeground(userNameLabel.getForeground());
		status.setText(text);
	}

	private void showError(String text) {
		status.setForeground(ERROR_COLOR);
		status.setText(text);
	}
}
