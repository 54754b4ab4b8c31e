/*
 * Handles the host side of a connection's join handshake: it answers setup and identity queries,
 * checks join signatures, and decides whether a new participant receives the session password.
 * init must run first, because it stores the connection and looks up the matching Session that the
 * other methods read. authorizeJoin decrypts the join request and either admits the participant
 * directly (matching team key, automatic authorize mode, or remembered device) or opens
 * AuthorizeJoinDialog with a 60-second countdown. An admitted participant gets the session
 * password, RSA-OAEP encrypted with their public key. Results come back as CompletableFutures, and
 * the dialog path completes its future only after the host answers or the countdown ends.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.ISessionService;
import com.privavik.codetogether.apis.structs.AuthorizeJoinRequestPayload;
import com.privavik.codetogether.apis.structs.AuthorizeJoinResult;
import com.privavik.codetogether.apis.structs.ConnectionSetupResult;
import com.privavik.codetogether.apis.structs.HostIdentity;
import com.privavik.codetogether.apis.structs.JoinResult;
import com.privavik.codetogether.apis.structs.ServerUnavailableData;
import com.privavik.codetogether.apis.structs.TeamMode;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.SessionPermissions;
import com.privavik.codetogether.ui.teams.services.SSODataManager;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.CodeTogetherURLService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.Exceptions;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.components.JBCheckBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionService implements ISessionService, ClipboardOwner {

	/**
	 * Set by init and read by every RPC method, so these are null until init has run.
	 */
	private IBackendConnection connection;
	private Session session;
	/**
	 * True only when the codetogether.private.backend.url system property, or the environment
	 * variable of that name when the property is unset, equals "true".
	 */
	private boolean privateBackend;

	/**
	 * Asks the host to admit one participant. Its result future completes with true on Authorize,
	 * and with false on Reject or on any other close, so a caller waiting on it is always
	 * released.
	 */
	public class AuthorizeJoinDialog extends DialogWrapper {

		protected class OkAction extends DialogWrapperExitAction {

			protected OkAction() {
				super("Authorize", OK_EXIT_CODE);
			}

			@Override
			protected void doAction(ActionEvent e) {
				// Completing before super.doAction matters: the exit action closes and disposes
				// the dialog, and dispose would otherwise complete the future with false first, so
				// the true here would be ignored.
				result.complete(true);
				super.doAction(e);
			}
		}

		protected class CancelAction extends DialogWrapperExitAction {

			private CancelAction() {
				super("Reject", CANCEL_EXIT_CODE);
				// Making Reject the default action means that pressing Enter turns the participant
				// away rather than admitting them.
				putValue(DEFAULT_ACTION, Boolean.TRUE);
			}

			@Override
			protected void doAction(ActionEvent e) {
				result.complete(false);
				super.doAction(e);
			}
		}

		private AuthorizeJoinRequestPayload request;
		/**
		 * Mirrors the checkbox state, and authorizeJoin reads it only after the host has chosen
		 * Authorize.
		 */
		boolean shouldRememberDevice = false;
		CompletableFuture<Boolean> result = new CompletableFuture<>();

		public AuthorizeJoinDialog(AuthorizeJoinRequestPayload request) {
			super(true);

			this.request = request;
			// init builds the panel through createCenterPanel, which reads request, so request has
			// to be assigned before this call.
			init();
			// The countdown task in authorizeJoin rewrites this title once a second, starting from
			// 59.
			setTitle("Authorize New Participant (60)");
		}

		@Override
		protected void dispose() {
			super.dispose();
			// Covers closes that bypass both actions, such as the window close button or the
			// timeout's close with CANCEL_EXIT_CODE, so that result still completes, with false.
			if (!result.isDone())
				result.complete(false);
		}

		@Nullable
		@Override
		protected JComponent createCenterPanel() {
			JPanel panel = new JPanel();

			GridBagConstraints c = new GridBagConstraints();
			GridBagLayout layout = new GridBagLayout();
			panel.setLayout(layout);
			c.gridwidth = 1;
			c.insets.bottom = 0;
			c.fill = GridBagConstraints.HORIZONTAL;

			JTextPane descriptionText = new JTextPane();
			descriptionText.setBackground(panel.getBackground());
			descriptionText.setMargin(new Insets(0, 0, 0, 0));
			c.gridx = 0;
			c.gridy = 0;
			c.anchor = GridBagConstraints.NORTH;
			c.weighty = 0.0;
			c.ipadx = 0;
			c.ipady = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(descriptionText, c);

			StyledTextBuilder builder = new StyledTextBuilder(descriptionText);
			builder.addBold(request.participantName);
			// The SSO name is shown in brackets only when it differs from the display name.
			if (request.ssoName != null && !request.ssoName.equals(request.participantName))
				builder.addBold(" ( " + request.ssoName + ")");
			builder.addText(" is requesting to join this session");
			if (request.code != null && request.code.length() > 0) {
				builder.addText(" with pairing code ");
				// Splitting on the empty string gives one element per character, so the code
				// 482913 is shown as 4 8 2 9 1 3.
				builder.addBold(String.join(" ", request.code.split("")));
			}
			builder.addText(".");
			builder.addLineBreak();
			builder.addText("Upon authorization, they will have access to collaborate securely with");
			builder.addLineBreak();
			builder.addText("you and see source code in this workspace.");
			builder.addParagraphBreak();
			builder.addText("Do you authorize ");
			builder.addBold(request.participantName);
			builder.addText(" to join this CodeTogether session?");

			// Nothing appears in the pane until the built text is applied here.
			builder.applyNow();
			JCheckBox checkbox = new JBCheckBox("Always allow " + request.participantName + " to connect from this device", false);
			checkbox.addItemListener(e -> {
				shouldRememberDevice = checkbox.isSelected();
			});
			c.gridx = 0;
			c.gridy = 1;
			c.anchor = GridBagConstraints.NORTH;
			c.weighty = 0.0;
			// Adds 10 pixels of space between the description text and the remember-device
			// checkbox.
			c.insets.top = 10;
			c.ipadx = 0;
			c.ipady = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			panel.add(checkbox, c);

			return panel;
		}

		@NotNull
		@Override
		protected Action[] createActions() {
			return new Action[] { new OkAction(), new CancelAction() };
		}

	}

	/**
	 * result starts as SYSTEM_REJECTED and each branch overwrites it. The dialog branch sets it to
	 * null so that the final complete is skipped and the dialog callback completes the future
	 * instead.
	 */
	@Override
	public CompletableFuture<AuthorizeJoinResult> authorizeJoin(String payloadData) {
		// the host needs to authorize this user to join
		CompletableFuture<AuthorizeJoinResult> future = new CompletableFuture<>();
		AuthorizeJoinResult result = new AuthorizeJoinResult();
		result.result = AuthorizeJoinResult.SYSTEM_REJECTED;
		// Held in an AtomicReference so that the dialog lambdas further down can read the parsed
		// payload.
		AtomicReference<AuthorizeJoinRequestPayload> payload = new AtomicReference<>();

		String decrypted;
		try {
			decrypted = this.connection.decryptAuthorize(payloadData, false);
			payload.set(JsonUtil.fromJson(decrypted, AuthorizeJoinRequestPayload.class));
		} catch (Exception e) {
			// the payload could not be decrypted or parsed
			result.result = AuthorizeJoinResult.WRONG_KEY;
		}
		try {
			// When decryption or parsing failed, payload stays null and WRONG_KEY is returned
			// without further checks.
			if (payload.get() != null) {
				String publicKeyContent = payload.get().clientKey;
				// Strips line breaks and the PEM header and footer so that only the base64 body of
				// the X.509 key is left to decode.
				publicKeyContent = publicKeyContent.replaceAll("\\n", "").replaceAll("\\r", "");
				publicKeyContent = publicKeyContent.replace("-----BEGIN PUBLIC KEY-----", "");
				publicKeyContent = publicKeyContent.replace("-----END PUBLIC KEY-----", "");

				KeyFactory kf = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyContent));
				// A malformed key throws here, and the catch below logs it while result stays
				// SYSTEM_REJECTED.
				RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(keySpecX509);
				String sessionTeamKey = payload.get().sessionTeamKey;
				// In a team-only session, a request with no team key or with a key that differs
				// from the host's is rejected before any other check.
				if (this.connection.getPermissions().isTeamOnlySession()
						&& (sessionTeamKey == null || !sessionTeamKey.equals(this.connection.getSessionTeamKey()))) {
					result.result = AuthorizeJoinResult.USER_REJECTED;
				} else if (sessionTeamKey != null && sessionTeamKey.equals(this.connection.getSessionTeamKey())) {
					TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(session.project);
					if (teamContainer != null && teamContainer.getManager() != null && teamContainer.getManager().isEnabledConnectedAndHasTeams()
							&& payload.get().participantId != null) {
						teamContainer.getManager().getTeamStateTracker().getTeamBrowserParticipants().add(payload.get().participantId);
					}
					this.prepareAuthorizedPayload(pubKey, result, true);
				} else if (connection.getPermissions().authorize() == SessionPermissions.AuthorizeMode.AUTHORIZE_AUTOMATIC) {
					// authorize automatically
					this.prepareAuthorizedPayload(pubKey, result, false);
				} else if (connection.getPermissions().authorize() == SessionPermissions.AuthorizeMode.AUTHORIZE_AUTOMATIC) {
					// authorize automatically because of settings
					this.prepareAuthorizedPayload(pubKey, result, false);
				} else if (CodeTogetherCore.isRememberedDevice(payload.get().clientFingerprint)) {
					// authorize automatically because this device was remembered before
					this.prepareAuthorizedPayload(pubKey, result, false);
				} else {
					// ask the host in a dialog that counts down from 60 seconds
					result = null;
					UIUtils.runInUIAsync(() -> {
						AuthorizeJoinDialog dialog = new AuthorizeJoinDialog(payload.get());
						final AuthorizeJoinResult userResult = new AuthorizeJoinResult();
						userResult.result = AuthorizeJoinResult.USER_REJECTED;
						// Seconds left before the request times out, shared between the ticks of
						// the task.
						AtomicInteger remaining = new AtomicInteger(60);
						DeferredTask job = new DeferredTask() {

							@Override
							protected void run() {
								// Once the dialog is disposed, the task stops rescheduling itself,
								// which ends the countdown.
								if (!dialog.isDisposed()) {
									int value = remaining.decrementAndGet();
									UIUtils.runInUIAsync(() -> {
										// Starting from 60, the first tick yields 59 and the title
										// (59). When the value reaches 0, userResult becomes
										// TIMED_OUT and the dialog closes with cancel, so dispose
										// completes result with false and the callback reports
										// TIMED_OUT.
										if (value > 0) {
											dialog.setTitle("Authorize New Participant (" + value + ")");
											this.schedule(1000);
										} else {
											userResult.result = AuthorizeJoinResult.TIMED_OUT;
											dialog.close(DialogWrapper.CANCEL_EXIT_CODE);
										}
									});
								}
							}
						};
						// A dedicated Timer is used so that it can be cancelled as soon as the
						// host answers.
						Timer timer = new Timer();
						job.overrideTimer(timer);
						job.schedule(1000);

						// Non-modal, so the host can keep working while the request is pending.
						dialog.setModal(false);
						dialog.show();
						// On rejection, userResult keeps USER_REJECTED or TIMED_OUT, and the timer
						// is cancelled in every outcome.
						dialog.result.thenAcceptAsync(ok -> {
							if (ok) {
								this.prepareAuthorizedPayload(pubKey, userResult, false);
								// A remembered fingerprint lets later requests from the same
								// device pass the isRememberedDevice check without a dialog.
								if (dialog.shouldRememberDevice)
									CodeTogetherCore.rememberDevice(payload.get().clientFingerprint);
							}
							timer.cancel();
							future.complete(userResult);
						});
					});
				}
			}
		} catch (Throwable t) {
			// Failures are only logged, and whatever result holds at this point is still delivered
			// below.
			CodeTogetherCore.log(t);
		}

		if (result != null)
			future.complete(result);
		return future;
	}

	/**
	 * Marks the result AUTHORIZED, then encrypts the UTF-8 session password with RSA-OAEP, using
	 * SHA-256 with MGF1-SHA-256, and base64-encodes it. teamMember selects which participant
	 * permissions are attached. Any failure reverts the result to SYSTEM_REJECTED, so AUTHORIZED
	 * is returned only together with an encrypted password.
	 */
	private void prepareAuthorizedPayload(RSAPublicKey pubKey, AuthorizeJoinResult userResult, boolean teamMember) {
		userResult.result = AuthorizeJoinResult.AUTHORIZED;
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
			OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"),
					PSource.PSpecified.DEFAULT);
			cipher.init(Cipher.ENCRYPT_MODE, pubKey, oaepParams);
			byte[] data = this.connection.getSessionPassword().getBytes(StandardCharsets.UTF_8);
			byte[] encrypted;
			synchronized (cipher) {
				encrypted = cipher.doFinal(data);
			}
			userResult.payload = Base64.getEncoder().encodeToString(encrypted);
			userResult.permissions = this.connection.getParticipantPermissions(teamMember);
		} catch (Exception e) {
			CodeTogetherCore.log(e);
			userResult.result = AuthorizeJoinResult.SYSTEM_REJECTED;
		}
	}

	/**
	 * With end-to-end encryption on, the signature must decrypt to the session uuid. A failed
	 * decryption leaves decrypted null, which never equals uuid, so the result becomes
	 * PASSWORD_REQUIRED. oobId and hostVersion are filled in whatever the outcome.
	 */
	@Override
	public CompletableFuture<JoinResult> joinSession(String uuid, String participantName, String signature) {
		// the join will repeat the sessionId and a signature. We need to verify that
		// the person identifies themselves
		JoinResult result = new JoinResult();
		result.result = JoinResult.OK;
		if (this.connection.isEndToEnd()) {
			String decrypted = null;
			try {
				decrypted = this.connection.decrypt(signature, false);
			} catch (Throwable t) {
			}
			if (!uuid.equals(decrypted))
				result.result = JoinResult.PASSWORD_REQUIRED;
		}
		// on a private edge server, hand out the encrypted session team key
		if (result.result == JoinResult.OK && CodeTogetherURLService.isPrivateEdgeServer()) {
			// The team key is given out only after a successful check, encrypted in the same way
			// as the session traffic.
			result.sessionTeamKey = this.connection.encrypt(this.connection.getSessionTeamKey(), false);
		}
		result.oobId = this.session.payloadService.getOobId();
		result.hostVersion = CodeTogetherCore.getVersion();
		return CompletableFuture.completedFuture(result);
	}

	@Override
	public CompletableFuture<String> verifyTeamMembership(String token) {
		// Returns the host's session team key only for a token that validates, and null otherwise.
		return CompletableFuture.completedFuture(AuthenticationService.getInstance().validateSaaSTeamToken(token) ? this.connection.getSessionTeamKey() : null);
	}

	@Override
	public CompletableFuture<ConnectionSetupResult> setupConnection() {
		// this gives information on the host and its session setup
		ConnectionSetupResult result = new ConnectionSetupResult();
		result.sessionId = this.session.uuid;
		result.passwordProtected = this.connection.isEndToEnd();
		result.userName = AuthenticationService.getInstance().getUserName("Host");
		result.sequenceNo = this.connection.getSequenceNumber();
		result.ide = "intellij";
		// This stays "unknown" when the IDE version lookup throws.
		result.ideVersion = "unknown";
		try {
			result.ideVersion = 
				ApplicationInfo.getInstance().getMajorVersion() + "." +
				ApplicationInfo.getInstance().getMinorVersion();
			result.ideDetails = ApplicationNamesInfo.getInstance().getFullProductNameWithEdition();
		} catch (Exception e) {
			// the IDE details are optional, so the connection goes on without them
		}
		result.pluginVersion = CodeTogetherCore.getVersion();
		result.avRequested = true; // IJ always requests an AV mode
		result.cursorMode = this.connection.getJoinCursorMode().toNumeric();
		// The SSO user name is sent only when SSO authentication data is present.
		if (SSODataManager.getInstance().hasAuthData())
			result.ssoid = SSODataManager.getInstance().getUserName();
		result.driveMode = this.connection.getPermissions().drive().toNumeric();
		result.oobId = this.session.payloadService.getOobId();

		// notify the back end shortly after the setup result has been returned
		RpcWorkerPool.getInstance().add(() -> {
			try {
				// The 100 ms pause gives the setup result time to go back to the caller before
				// connectionReady runs, followed by the invite URL request.
				Thread.sleep(100);
			} catch (Exception e) {
				// don't care
			}
			this.connection.connectionReady();
			this.session.clientService.getInviteURL();
		});

		return CompletableFuture.completedFuture(result);
	}

	private void copyToClipboard(String toCopy) {
		StringSelection stringSelection = new StringSelection(toCopy);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Registers this service as clipboard owner, and its lostOwnership callback does nothing.
		clipboard.setContents(stringSelection, this);
	}

	@Override
	public CompletableFuture<Void> serverUnavailable(int code, ServerUnavailableData data) {
		// Closes and clears the client connection first, then shows the message without waiting
		// for it, so the returned future completes before the host responds.
		session.clientService.doCloseConnectionAndClear();
		if (data.link != null) {
			UIUtils.readInUIAsync(() -> {
				// The confirm button uses linkLabel when given and "Go" otherwise, and only that
				// choice opens the link in a browser.
				int open = Messages.showOkCancelDialog(data.message, data.title, data.linkLabel != null ? data.linkLabel : "Go", "Cancel",
						Messages.getQuestionIcon());
				if (open == Messages.OK) {
					BrowserUtil.browse(data.link);
				}
			});
			return CompletableFuture.completedFuture(null);
		}
		UIUtils.readInUIAsync(() -> {
			Messages.showErrorDialog(data.message, data.title != null ? data.title : "CodeTogether Connection Error");
		});
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<HostIdentity> identifyHost() {
		// here we send basic information about ourselves and the CodeTogether service
		// we are working against
		CompletableFuture<HostIdentity> result = new CompletableFuture<>();
		// The identity is completed only after the management service URL resolves, and a null URL
		// is reported as "none".
		CodeTogetherURLService.getManagementServiceBaseURL().thenAccept(locator -> {
			if (locator == null)
				locator = "none";
			String version = CodeTogetherCore.getVersion();
			TeamContainer teamContainer = TeamContainerManager.getInstance().getFor(session.project);
			HostIdentity identity = new HostIdentity();
			identity.ide = "intellij";
			identity.locator = locator;
			identity.version = version;
			identity.onPremise = CodeTogetherURLService.isPrivateEdgeServer();
			// The mode is OFF when the team manager is offline, REQUIRED when the current
			// connection is team-only, and OPTIONAL otherwise.
			identity.teamMode = !teamContainer.getManager().isOnline() ? TeamMode.OFF
					: (session.clientService.getConnection() != null
					&& session.clientService.getConnection().getPermissions().isTeamOnlySession()) ? TeamMode.REQUIRED : TeamMode.OPTIONAL;
			List<String> activeTeams = teamContainer.getManager().getMyTeamsIDs().stream().filter(next -> !teamContainer.getManager().isTeamExpired(next))
					.collect(Collectors.toList());
			// True only when the team manager is online and at least one of the user's teams has
			// not expired.
			identity.teamSession = teamContainer.getManager().isOnline() && !activeTeams.isEmpty();
			identity.proSession = AuthenticationService.getInstance().getProDetected() == AuthenticationService.ProLevel.Active;
			identity.authenticated = AuthenticationService.getInstance().isAuthenticated();
			if (AuthenticationService.getInstance().getToken() != null)
				identity.token = AuthenticationService.getInstance().getToken();

			result.complete(identity);
		});
		return result;
	}

	private URI loadUrl() {
		try {
			String url = CodeTogetherURLService.getURL();
			return new URI(url);
		} catch (Exception e) {
			// A URL that cannot be read or parsed is passed to Exceptions.sneakyThrow.
			Exceptions.sneakyThrow(e);
		}
		return null;
	}

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		this.session = SessionManager.getInstance().getFor(connection);

		// The system property takes precedence, and the environment variable serves only as its
		// default.
		this.privateBackend = "true".equals(System.getProperty("codetogether.private.backend.url", System.getenv("codetogether.private.backend.url")));
		// Resolves the service URL during init, so a URL that cannot be parsed is reported through
		// loadUrl at this point.
		loadUrl();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	@Override
	public CompletableFuture<Void> notifyHostOldClient() {
		// The warning is shown on the UI thread without waiting, so the RPC returns at once.
		UIUtils.runInUIAsync(() -> CodeTogetherNotifier.showWarning("A user with an old version of CodeTogether tried to join your session. "
				+ "Ask them to upgrade to be able to code with you.", this.session.project, true));
		return CompletableFuture.completedFuture(null);
	}

}
