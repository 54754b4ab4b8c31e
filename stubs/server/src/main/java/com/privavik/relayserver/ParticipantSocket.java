// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): a participant's session socket, /services.
package com.privavik.relayserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;

/**
 * The participant names its session and its own id in each {@code open} (and in generic data); the first such frame
 * binds the socket to that session. Named channels are the participant's own ids; one generic channel carries the
 * generic services. The channel tables are guarded by the session.
 */
final class ParticipantSocket implements SocketHandler {

	static final String PATH = "/services";

	/** How long a participant may wait for the session of a host that has only just connected (setting it up). */
	private static final long SETUP_WAIT_MILLIS = 5_000;

	private final Sessions sessions;
	private final Peer peer;
	private final long openedAt = System.currentTimeMillis();
	/** Frames that came while the named session was still being set up, in order. */
	private final List<String> early = new ArrayList<>();
	private volatile RelaySession session;
	private String id;

	/** Participant channel id → the name the participant gave it. */
	final Map<Integer, String> channels = new HashMap<>();
	/** Participant channel id → the host channel opened for it. */
	final Map<Integer, Integer> hostChannels = new HashMap<>();
	Integer genericChannel;
	/** Participant channels opened on a {@code /services/languages/...} path: LSP traffic for the host. */
	final java.util.Set<Integer> languageChannels = new java.util.HashSet<>();
	/** The host accepted the join ({@code session.joinSession} answered 0). */
	boolean joined;
	/** A join is on its way to the host: it holds a guest place. */
	boolean joining;

	ParticipantSocket(Sessions sessions, Peer peer) {
		this.sessions = sessions;
		this.peer = peer;
	}

	String id() {
		return id;
	}

	void send(String frame) {
		peer.sendText(frame);
	}

	void close() {
		peer.disconnect();
	}

	void cutOff() {
		peer.cutOff();
	}

	/** A reply or callback on a named channel of this participant. */
	void sendData(int channel, String name, String content) {
		peer.sendText(Json.data(channel, "/services/" + name, content));
	}

	/** The latest channel the participant opened under a name, or null. */
	Integer channelNamed(String name) {
		Integer found = null;
		for (Map.Entry<Integer, String> entry : channels.entrySet()) {
			if (entry.getValue().equals(name) && (found == null || entry.getKey() > found)) {
				found = entry.getKey();
			}
		}
		return found;
	}

	/** A callback (JSON-RPC notification) on the participant's channel of that name, if it has one. */
	void call(String name, JsonObject call) {
		Integer channel = channelNamed(name);
		if (channel != null) {
			sendData(channel, name, call.toString());
		}
	}

	void call(String name, String method, Object... params) {
		Integer channel = channelNamed(name);
		if (channel != null) {
			sendData(channel, name, Json.request(null, method, Json.params(params)));
		}
	}

	/** A generic frame from the host, on this participant's generic channel (the participant routes by service). */
	void sendGeneric(JsonObject frame) {
		if (genericChannel == null) {
			return;
		}
		JsonObject copy = frame.deepCopy();
		copy.addProperty("id", genericChannel);
		peer.sendText(copy.toString());
	}

	@Override
	public synchronized void onText(String text) {
		if (session == null && !early.isEmpty()) {
			early.add(text);
			return;
		}
		JsonObject frame = Json.parse(text);
		if (frame == null) {
			return;
		}
		RelaySession current = session;
		if (current == null) {
			String sessionId = Json.str(frame, "session");
			String participantId = Json.str(frame, "participant");
			if (sessionId == null || participantId == null) {
				return;
			}
			current = sessions.find(sessionId);
			id = participantId;
			if (current == null && sessions.anySettingUp() && System.currentTimeMillis() < openedAt + SETUP_WAIT_MILLIS) {
				// a team member asked to host replies once connected: its session may still be in setup
				early.add(0, text);
				sessions.timer.schedule(this::replay, 100, TimeUnit.MILLISECONDS);
				return;
			}
			if (current == null || !current.participantConnected(this)) {
				peer.disconnect();
				return;
			}
			session = current;
		}
		current.onParticipantFrame(this, frame);
	}

	private synchronized void replay() {
		List<String> frames = new ArrayList<>(early);
		early.clear();
		frames.forEach(this::onText);
	}

	@Override
	public void onClose() {
		RelaySession current = session;
		if (current != null) {
			current.participantClosed(this);
		}
	}

	@Override
	public void keepAlive() {
		peer.sendText(Json.ping());
	}
}
