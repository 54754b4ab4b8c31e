/*
 * Handles team requests that reach this IDE: authorizing secure communication, checking join
 * requests, asking the user to start a session, inviting the user into another host's session,
 * revoking those prompts, and applying a new user name. Each request that needs a user decision is
 * shown on the UI thread as a dialog or a confirm notification. The caller gets a
 * CompletableFuture that a button handler completes later. Pending prompts are kept in maps keyed
 * by system or client id, and in one pending session request with its future, so revoke calls and
 * duplicate requests can find them.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.idetoide.ui.ClJoining;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.ui.IIDEClientListener;
import com.privavik.codetogether.ui.teams.comms.TeamConnection;
import com.privavik.codetogether.ui.teams.model.SessionAccessDetails;
import com.privavik.codetogether.ui.teams.model.TeamAuthorizationRequest;
import com.privavik.codetogether.ui.teams.model.TeamAuthorizeCommunicationResponse;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamInviteResponse;
import com.privavik.codetogether.ui.teams.model.TeamJoinSessionResponse;
import com.privavik.codetogether.ui.teams.model.TeamMyDataChanged;
import com.privavik.codetogether.ui.teams.model.TeamRequestHostSessionResponse;
import com.privavik.codetogether.ui.util.StyledTextBuilder;
import com.privavik.codetogether.ui.visuals.StyledTextDialog;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.ide.DataManager;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class TeamSessionsManager implements ITeamSessionsService {
	/**
	 * Delay passed to DeferredTask.schedule, after which an unanswered authorization dialog is
	 * closed with the cancel exit code.
	 */
	private static final int AUTHORIZATION_TIMEOUT = 60000;
	private TeamConnection connection;
	private final TeamContainer teamContainer;
	/**
	 * Keyed by the inviting host's clientId. An unexpired entry blocks a second prompt from the
	 * same host, and revokeInviteToMySession uses it to expire the prompt.
	 */
	private Map<String, Notification> incomingPendingInvites = new HashMap<>();
	/**
	 * Keyed by the requesting team's systemId. An entry is removed when its dialog is answered or
	 * when revokeAuthorizeCommunicationRequest closes it.
	 */
	private Map<String, AuthorizeCommunicationDialog> incomingPendingCommunicationRequests = new HashMap<>();
	/**
	 * Only one start-session request is tracked at a time; this future and the notification below
	 * are cleared together when the user answers.
	 */
	private CompletableFuture<TeamRequestHostSessionResponse> incomingPendingSessionFuture;
	private Notification incomingPendingSessionRequest;

	public TeamSessionsManager(TeamConnection connection, TeamContainer teamContainer) {
		this.connection = connection;
		this.teamContainer = teamContainer;
	}

	@Override
	public void revokeAuthorizeCommunicationRequest(TeamClient whoAmI, TeamIDE toAuthorize) {
		// The entry is removed before the UI-thread close, so the later remove in the answer
		// handler finds nothing.
		AuthorizeCommunicationDialog dialog = incomingPendingCommunicationRequests.remove(toAuthorize.systemId);
		if (dialog != null) {
			ApplicationManager.getApplication().invokeLater(() -> {
				if (dialog != null && !dialog.isDisposed()) {
					dialog.close(DialogWrapper.CANCEL_EXIT_CODE);
				}
			}, ModalityState.NON_MODAL);
		}
	}

	@Override
	public CompletableFuture<TeamAuthorizeCommunicationResponse> authorizeCommunication(TeamIDE whoAmI,
			TeamAuthorizationRequest toAuthorize, String publicKey) {
		CompletableFuture<TeamAuthorizeCommunicationResponse> future = new CompletableFuture<>();

		// The future is returned at once and completed only after the user answers or the timeout
		// closes the dialog.
		ApplicationManager.getApplication().invokeLater(() -> {
			AuthorizeCommunicationDialog dialog = new AuthorizeCommunicationDialog(
					"Authorize Secure Communication", toAuthorize, new String[] { "Authorize", "Reject" });
			// Registered before the dialog is shown so a revoke that arrives while it is open can
			// close it.
			incomingPendingCommunicationRequests.put(toAuthorize.team.systemId, dialog);

			TeamAuthorizeCommunicationResponse response = new TeamAuthorizeCommunicationResponse();
			DeferredTask dialogTimeOut = new DeferredTask() {

				@Override
				public void run() {
					if (dialog != null && !dialog.isDisposed()) {
						dialog.close(DialogWrapper.CANCEL_EXIT_CODE);
					}
				}
			};
			dialogTimeOut.schedule(AUTHORIZATION_TIMEOUT);

			// After an answer the timeout is cancelled. On acceptance our public key goes into the
			// response and the requester's key is stored for its team before the future completes.
			dialog.showAsync().thenAccept(ok -> {
				response.success = ok;
				dialogTimeOut.cancel();

				if (response.success) {
					response.publicKey = teamContainer.getKeyManager()
							.getMyPublicKey();
					teamContainer.getKeyManager()
							.setPublicKeyFor(toAuthorize.team, publicKey);
				}
				future.complete(response);

				incomingPendingCommunicationRequests.remove(toAuthorize.team.systemId);
			});
		}, ModalityState.NON_MODAL);

		return future;
	}

	@Override
	public CompletableFuture<TeamJoinSessionResponse> requestJoinSession(TeamIDE whoAmI, TeamClient toJoin) {
		return requestJoinSession(whoAmI, toJoin, null);
	}

	@Override
	public CompletableFuture<TeamJoinSessionResponse> requestJoinSession(TeamIDE whoAmI, TeamClient toJoin,
			String authToken) {
		TeamJoinSessionResponse response = new TeamJoinSessionResponse();

		// A SaaS request is allowed only with a non-empty token that validates. For example, a
		// null token off-premises skips straight to the failure response.
		if (TeamContainer.isOnPremises() || (authToken != null && authToken.length() > 0
				&& AuthenticationService.getInstance().validateSaaSTeamToken(authToken))) {
			// Access details are filled before the remaining checks, so a response whose success
			// stays false still carries them.
			teamContainer.getManager().initSessionAccessDetails(response, true);

			// Success also needs a live session for this project and a public key already stored
			// for the requester.
			if (SessionManager.getInstance().getFor(teamContainer.getProject()).isPresent()) {
				if (connection.getKeyManager().hasPublicKeyFor(toJoin)) {
					response.success = true;
					return CompletableFuture.completedFuture(response);
				}
			}
		}

		response.success = false;
		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<TeamRequestHostSessionResponse> requestStartSession(TeamIDE whoAmI, TeamClient toJoin) {
		if (teamContainer.getManager().isAlreadyInSession()) {
			// This fresh future is held nowhere else, so no answer is sent.
			return new CompletableFuture<>(); // ignore
		}

		// When a prompt is already pending, the same future is returned unless the UI thread finds
		// the notification expired, which clears it and lets a new prompt be built.
		if (incomingPendingSessionRequest != null && incomingPendingSessionFuture != null) {
			AtomicBoolean abort = new AtomicBoolean(true);
			UIUtils.runInUISync(() -> {
				// if expired mark as open for a new request
				if (incomingPendingSessionRequest != null && incomingPendingSessionRequest.isExpired()) {
					incomingPendingSessionRequest = null;
					abort.set(false);
				}
			});
			if (abort.get())
				return incomingPendingSessionFuture;
		}
		// Stored in the field before the notification exists so both button handlers can read it.
		incomingPendingSessionFuture = new CompletableFuture<>();

		TeamRequestHostSessionResponse response = new TeamRequestHostSessionResponse();

		String message = MessageFormat.format(
				"{0} would like you to start a CodeTogether session and then join you. Do you want to start a CodeTogether session?",
				toJoin.userName);
		UIUtils.runInUIAsync(() -> {
			Notification notification = CodeTogetherNotifier.showConfirm("CodeTogether Session Invite", message,
					teamContainer.getProject(), new String[] { "Start Session", "Decline" }, new Runnable[] { () -> {
						// Copied to a local because the field is nulled a few lines below, while
						// the listener completes the future later.
						CompletableFuture<TeamRequestHostSessionResponse> future = incomingPendingSessionFuture;
						// hook a listener on session manager for session initialization to set.
						SessionManager.getInstance().addClientListener(new IIDEClientListener() {

							@Override
							public Project getFor() {
								return teamContainer.getProject();
							}

							@Override
							public void stateChanged(boolean connected) {
								// Every connection state change checks for a session on this
								// project. The first one found fills the access details, completes
								// the future and then schedules removal of this listener.
								Optional<Session> session = SessionManager.getInstance()
										.getFor(teamContainer.getProject());
								if (session.isPresent()) {
									teamContainer.getManager().initSessionAccessDetails(session.get(), response);
									response.success = true;
									future.complete(response);
									future.thenRunAsync(() -> SessionManager.getInstance().removeClientListener(this));
								}
							}
						});

						// The notification is expired, the start-session action is run by id, and
						// the pending state is cleared so the next request builds a new prompt.
						incomingPendingSessionRequest.expire();
						executeAction("com.privavik.codetogether.ui.action.StartSessionAction");
						incomingPendingSessionRequest = null;
						incomingPendingSessionFuture = null;
					}, () -> {
						// Declining answers with success false and clears the pending state the
						// same way as accepting.
						response.success = false;
						if (incomingPendingSessionFuture != null)
							incomingPendingSessionFuture.complete(response);
						incomingPendingSessionRequest.expire();
						incomingPendingSessionRequest = null;
						incomingPendingSessionFuture = null;
					} });
			// Assigned only once showConfirm returns inside this async UI task, not when
			// requestStartSession returns.
			incomingPendingSessionRequest = notification;
		});

		return incomingPendingSessionFuture;
	}

	protected void executeAction(String actionId) {
		// The focused data context arrives asynchronously. An event with an unknown place and a
		// fresh Presentation is then built from it, and the action itself runs on the UI thread.
		DataManager.getInstance().getDataContextFromFocusAsync().then((context) -> {
			DataContext data = context;
			AnActionEvent event = new AnActionEvent(null, data, ActionPlaces.UNKNOWN, new Presentation(),
					ActionManager.getInstance(), 0);
			UIUtils.runInUIAsync(() -> {
				ActionManager.getInstance().getAction(actionId).actionPerformed(event);
			});
			return data;
		});
	}

	@Override
	public CompletableFuture<TeamInviteResponse> sendInviteToMySession(TeamClient whoAmI, TeamIDE hostSession,
			SessionAccessDetails accessDetails) {
		CompletableFuture<TeamInviteResponse> future = new CompletableFuture<>();
		UIUtils.runInUIAsync(() -> {
			// While a host's earlier prompt is unexpired, a new invite from that host returns
			// early and its future is left uncompleted.
			Notification existingDialog = incomingPendingInvites.get(hostSession.clientId);

			if (existingDialog != null && !existingDialog.isExpired()) {
				// another notification is still pending
				return;
			}

			TeamInviteResponse inviteResponse = new TeamInviteResponse();
			String message = MessageFormat.format("{0} would like you to join a CodeTogether session. Do you want to join?", hostSession.userName);
			Notification notification = CodeTogetherNotifier.showConfirm("Invited to Session", message, teamContainer.getProject(), new String[] { "Join Session", "Decline" }, new Runnable[] {
					( () -> {
						// On acceptance the caller's future completes only after joinSessionFuture
						// is completed by the join started through createAndJoinSession.
						inviteResponse.accepted = true;
						CompletableFuture<ClJoining> joinSessionFuture = new CompletableFuture<>();
						teamContainer.getManager().createAndJoinSession(joinSessionFuture, accessDetails, whoAmI.userName, hostSession.userName);
						joinSessionFuture.thenAccept( v -> {
							future.complete(inviteResponse);
						});
						
						Notification pendingInvite = incomingPendingInvites.remove(hostSession.clientId);
						if (pendingInvite != null) {
							pendingInvite.expire();
						}									
					}),()-> {
						// Declining completes the future at once with accepted false.
						inviteResponse.accepted = false;
						future.complete(inviteResponse);
					
						Notification pendingInvite = incomingPendingInvites.remove(hostSession.clientId);
						if (pendingInvite != null) {
							pendingInvite.expire();
						}									
					}});
			
			// Recorded after the notification is shown so later duplicates and revocations can
			// find it.
			incomingPendingInvites.put(hostSession.clientId, notification);
		});

		return future;
	}

	@Override
	public void revokeInviteToMySession(TeamClient whoAmI, TeamIDE whoWasInvited) {
		// The map entry is removed on the calling thread, and the popup is expired on the UI
		// thread.
		Notification popup = incomingPendingInvites.remove(whoWasInvited.clientId);
		if (popup == null)
			return;
		UIUtils.runInUIAsync(() -> popup.expire() );
	}

	@Override
	public void revokeRequestSession(TeamClient whoAmI, TeamIDE whoWasRequested) {
		// Only one start request is tracked, so whoWasRequested is not consulted; whichever
		// request is pending is expired.
		if (incomingPendingSessionRequest == null)
			return;
		UIUtils.runInUIAsync( () -> {
			incomingPendingSessionRequest.expire();
			incomingPendingSessionRequest = null;
		});
	}

	@Override
	public void notifyMyDataChanged(TeamClient whoAmI, TeamClient changedOn, TeamMyDataChanged data) {
		// A null or empty name is ignored, so only a real new name replaces the stored user name.
		if (data.newName != null && data.newName.length() > 0) {
			AuthenticationService.getInstance().setUserName(data.newName, false);
		}
	}

	/**
	 * Authorization prompt that shows the requester's user name, an optional SSO name in brackets
	 * and the pairing code, with relabelled buttons.
	 */
	private static final class AuthorizeCommunicationDialog extends StyledTextDialog {
		private final String[] buttonLabels;
		private TeamAuthorizationRequest request;

		AuthorizeCommunicationDialog(String title, TeamAuthorizationRequest request, String[] buttonLabels) {
			super(title);
			this.request = request;
			this.buttonLabels = buttonLabels;
		}

		@NotNull
		@Override
		protected JPanel createButtonsPanel(@NotNull List<? extends JButton> buttons) {
			JPanel buttonsPanel = super.createButtonsPanel(buttons);

			// Index 0 relabels the OK button and index 1 the cancel button, so a non-null array
			// needs at least two entries.
			if (buttonLabels != null) {
				setOKButtonText(buttonLabels[0]);
				setCancelButtonText(buttonLabels[1]);
			}

			return buttonsPanel;
		}

		@Override
		protected void createContent(StyledTextBuilder builder) {
			// The user name is added in bold twice, once before the pairing code text and once in
			// the closing question.
			builder.addBold(request.team.userName);
			if (request.ssoName != null)
				builder.addBold(" ( " + request.ssoName + " ) ");
			builder.addText(
					" is requesting end-to-end encryption to be set up with pairing code: [");
			builder.addText(request.code);
			builder.addText(
					"]. Upon authorization, they will have access to collaborate securely with you as part of your CodeTogether team.");
			builder.addParagraphBreak();
			builder.addText("Do you authorize ");
			builder.addBold(request.team.userName);
			builder.addText(" to join this CodeTogether session?");
		}
	}
}
