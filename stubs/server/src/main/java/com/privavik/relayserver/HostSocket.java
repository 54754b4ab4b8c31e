// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the host's session socket, /remote/host and, to come back after a drop, /remote/v2/host.
package com.privavik.relayserver;

import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

/**
 * On {@code /remote/host} a new session starts at once. On {@code /remote/v2/host} the first frame is
 * {@code {"reconnectSession":"<uuid>"}} (no kind): the socket takes over that session's channels, or is told
 * {@code {"connection_error":"failedreconnect"}}, which makes the host give the session up.
 */
final class HostSocket implements SocketHandler {

	static final String PATH = "/remote/host";
	static final String RECONNECT_PATH = "/remote/v2/host";

	private final Sessions sessions;
	private final Peer peer;
	private volatile RelaySession session;

	HostSocket(Sessions sessions, Peer peer, boolean reconnect) {
		this.sessions = sessions;
		this.peer = peer;
		if (!reconnect) {
			session = sessions.newHostSession(this);
		}
	}

	void send(String frame) {
		peer.sendText(frame);
	}

	boolean isOpen() {
		return peer.isOpen();
	}

	void close() {
		peer.disconnect();
	}

	void cutOff() {
		peer.cutOff();
	}

	@Override
	public void onText(String text) {
		JsonObject frame = Json.parse(text);
		if (frame == null) {
			return;
		}
		if (frame.has("reconnectSession")) {
			RelaySession match = sessions.find(Json.str(frame, "reconnectSession"));
			if (match != null && match.hostReconnected(this)) {
				session = match;
			} else {
				peer.sendText("{\"connection_error\":\"failedreconnect\"}");
				sessions.timer.schedule(peer::disconnect, 2, TimeUnit.SECONDS);
			}
			return;
		}
		RelaySession current = session;
		if (current != null) {
			current.onHostFrame(this, frame);
		}
	}

	@Override
	public void onClose() {
		RelaySession current = session;
		if (current != null) {
			current.hostClosed(this);
		}
	}

	@Override
	public void keepAlive() {
		peer.sendText(Json.ping());
	}
}
