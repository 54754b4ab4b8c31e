package com.privavik.codetogether.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendAVEvents;
import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IHostBackendAVEvents;
import com.privavik.codetogether.apis.IHostBackendAVManager;
import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.av.BrowserAVService;
import com.privavik.codetogether.av.BrowserAVServiceManager;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.services.ITeamSettings;
import com.privavik.codetogether.util.EncryptionUtil;

/**
 * Bridges backend audio/video events to the browser AV service of the host's session, and keeps
 * that service told about the session's participants and the host's display name.
 */
public class BackendAVEventsHandler implements IHostBackendAVEvents {

	/**
	 * The id the host goes by in the session.
	 */
	private static final String HOST_PARTICIPANT_ID = "host";

	private IBackendAVEvents delegate;
	private IBackendConnection connection;
	private BrowserAVService browserAVService;
	private ITeamSettings.ITeamSettingsListener teamSettingsListener;
	private IPresenceService presenceService;
	private IPresenceService.IParticipantsListener participantsListener;

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		// The delegate is set asynchronously once the AV manager service resolves; events arriving
		// earlier are dropped by the null checks below.
		connection.getService(IHostBackendAVManager.class).thenAccept(service -> {
			Session session = SessionManager.getInstance().getFor(connection);
			try {
				browserAVService = BrowserAVServiceManager
					.getInstance()
					.getService(session.project);

				delegate = browserAVService.sessionStarted(session.uuid, connection.getSessionPassword(),
										EncryptionUtil.getCipher(session.project),
										service, connection.getBaseURL(),
										HOST_PARTICIPANT_ID, message -> {
											// Outgoing activity is encrypted with the connection
											// before being sent to the AV manager.
											service.sendActivity(connection.encrypt(message, false));
										});

				// Participants known before the AV service started are passed on now; later
				// changes arrive through the listener.
				IPresenceService presence = presenceService;
				if (presence != null) {
					browserAVService.participantsChanged(presence.getParticipants());
				}
			} catch (Exception e) {
				CodeTogetherCore.log(e);
			}
		});

		connection.getService(IPresenceService.class).thenAccept(presence -> {
			presenceService = presence;
			participantsListener = participants -> {
				if (browserAVService != null) {
					browserAVService.participantsChanged(participants);
				}
			};
			presence.addParticipantsListener(participantsListener);
			if (browserAVService != null) {
				browserAVService.participantsChanged(presence.getParticipants());
			}
		});

		// Only local changes to the username are forwarded, and only once the browser AV service
		// exists.
		teamSettingsListener = (key, newValue, localEvent) -> {
			if (localEvent) {
				// we only want to advertise username
				if ("username".equals(key) && browserAVService != null) {
					browserAVService.controller().ifPresent(bAVService -> bAVService.setDisplayName(newValue));
				}
			}
		};
		TeamSettings.getInstance().addTeamSettingsListener(teamSettingsListener);
	}

	@Override
	public void dispose() {
		if (browserAVService != null) {
			browserAVService.sessionEnded();
		}

		// Clearing the connection makes onActivity ignore activity arriving after dispose.
		connection = null;

		if (presenceService != null && participantsListener != null) {
			presenceService.removeParticipantsListener(participantsListener);
			participantsListener = null;
		}

		if (teamSettingsListener != null) {
			TeamSettings.getInstance().removeTeamSettingsListener(teamSettingsListener);
			teamSettingsListener = null;
		}
	}

	@Override
	public void onBrowserConnected() {
		if (delegate != null)
			delegate.onBrowserConnected();
	}

	@Override
	public void onBrowserDisconnected() {
		if (delegate != null)
			delegate.onBrowserDisconnected();
	}

	@Override
	public void onMessageFromAVTab(String message) {
		if (delegate != null)
			delegate.onMessageFromAVTab(message);
	}

	@Override
	public void onActivity(String sessionEncryptedActivity) {
		// Activity is decrypted only while a connection is still held.
		IBackendConnection current = connection;
		if (delegate != null && current != null)
			delegate.onActivity(current.decrypt(sessionEncryptedActivity, false));
	}
}
