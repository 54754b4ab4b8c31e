/*
 * Bridges a backend connection's audio/video events to the browser AV service of the session's
 * project. init asynchronously waits for the backend AV manager, starts a browser AV session,
 * keeps the returned delegate and registers a team settings listener. The on* callbacks forward to
 * the delegate only once it exists, and dispose ends the AV session and unregisters the listener.
 * Outgoing activity is encrypted through the connection before it is sent, and incoming activity
 * is decrypted before it is forwarded.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendAVEvents;
import com.privavik.codetogether.av.BrowserAVService;
import com.privavik.codetogether.av.BrowserAVServiceManager;
import com.privavik.codetogether.idetoide.apis.IClBackendAVEvents;
import com.privavik.codetogether.idetoide.apis.IClBackendAVManager;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.ui.settings.TeamSettings;
import com.privavik.codetogether.ui.teams.services.ITeamSettings;
import com.privavik.codetogether.util.EncryptionUtil;

public class ClBackendAVEventsHandler implements IClBackendAVEvents {
	private IBackendAVEvents delegate;
	private IClBackendConnection connection;
	private ITeamSettings.ITeamSettingsListener teamSettingsListener;
	private BrowserAVService browserAVService;
	
	@Override
	public void init(IClBackendConnection connection) {
		this.connection = connection;
		// The delegate is only assigned inside this callback, so events that arrive before the
		// service future completes are dropped by the null checks in the on* methods.
		connection.getService(IClBackendAVManager.class).thenAccept(service -> {
			ClSession session = ClSessionManager.getInstance().getFor(connection);
			try {
				browserAVService = BrowserAVServiceManager
					.getInstance()
					.getService(session.project);
				
				delegate = browserAVService.sessionStarted(session.uuid, connection.getPassword(),
										EncryptionUtil.getCipher(session.project), 
										service, connection.getBaseURL(),
										session.getParticipant().id, message -> {
											service.sendActivity(connection.encrypt(message, false));
										});
			} catch (Exception e) {
				// A failure here leaves delegate null, so every forwarding method stays a no-op
				// for this connection.
				CodeTogetherCore.log (e);
			} 
		});
		
		// Only locally originated changes are reacted to; browserAVService is null-checked because
		// the service future may not have completed yet.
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
	
	public void dispose() {
		if (browserAVService != null) {
			browserAVService.sessionEnded();
		}
		
		// Clearing the connection also turns onActivity into a no-op, since it requires a non-null
		// connection as well as a delegate.
		connection = null;
		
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
	public void onMessageFromAVTab(String payload) {
		if (delegate != null)
			delegate.onMessageFromAVTab(payload);
	}
	
	@Override
	public void onActivity(String sessionEncryptedActivity) {
		// The same false flag is used here as when outgoing messages are encrypted in init.
		if (delegate != null && connection != null)
			delegate.onActivity(connection.decrypt(sessionEncryptedActivity, false));
	}
}
