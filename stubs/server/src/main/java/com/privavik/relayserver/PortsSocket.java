// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the port-forwarding socket /fwd, relaying binary frames between the host's and the participants' connections.
package com.privavik.relayserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The first frame is {@code "HOST" ‖ id} or {@code "CLIENT" ‖ id}, the id from {@code getFwdConnectionID}; a client is
 * let in once the host's {@code allowFwdConnectionFrom} accepts the token it gave. Then frames are
 * {@code code ‖ 16-byte instance id ‖ rest}: a participant's open gets its connection id appended for the host, the
 * host's frames go to the participant that opened the instance. Heartbeats ({@code 0x61}) are dropped. Content stays
 * encrypted end to end.
 */
final class PortsSocket implements SocketHandler {

	static final String PATH = "/fwd";
	private static final byte OPEN = 0x01;
	private static final int INSTANCE_ID = 16;

	/** Open forwarding sockets by connection id. */
	private static final Map<String, PortsSocket> BY_ID = new ConcurrentHashMap<>();
	/** Forwarded-connection instance id → the participant connection id that opened it. */
	private static final Map<String, String> INSTANCES = new ConcurrentHashMap<>();

	private final Sessions sessions;
	private final Peer peer;
	private volatile String id;
	private volatile RelaySession session;
	private volatile boolean host;

	PortsSocket(Sessions sessions, Peer peer) {
		this.sessions = sessions;
		this.peer = peer;
	}

	@Override
	public void onText(String text) {
		onBinary(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void onBinary(byte[] data) {
		if (data.length == 0 || data[0] == 0x61) {
			return;
		}
		if (id == null) {
			handshake(new String(data, StandardCharsets.UTF_8));
		} else if (session != null) {
			relay(data);
		}
	}

	private void handshake(String hello) {
		host = hello.startsWith("HOST");
		String given = hello.substring(host ? 4 : hello.startsWith("CLIENT") ? 6 : 0);
		RelaySession found = sessions.findByFwdId(given);
		if (found == null || !hello.startsWith(host ? "HOST" : "CLIENT")) {
			peer.sendText("DENIED");
			return;
		}
		id = given;
		if (host) {
			accept(found);
			return;
		}
		found.allowFwd(given).whenComplete((allowed, error) -> {
			if (error == null && allowed != null && allowed.isJsonPrimitive() && allowed.getAsBoolean()) {
				accept(found);
			} else {
				peer.sendText("DENIED");
			}
		});
	}

	private void accept(RelaySession found) {
		BY_ID.put(id, this);
		session = found;
		peer.sendText("READY");
	}

	private void relay(byte[] data) {
		if (host) {
			if (data.length < 1 + INSTANCE_ID) {
				return;
			}
			String target = INSTANCES.get(new String(data, 1, INSTANCE_ID, StandardCharsets.ISO_8859_1));
			PortsSocket to = target == null ? null : BY_ID.get(target);
			if (to != null) {
				to.peer.sendBytes(data);
			}
			return;
		}
		PortsSocket to = BY_ID.get(session.fwdConnectionId(Rooms.HOST));
		if (to == null) {
			return;
		}
		if (data[0] == OPEN) {
			String open = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
			String instance = Json.str(Json.parse(open), "requestId");
			if (instance != null) {
				INSTANCES.put(instance, id);
			}
			byte[] withId = Arrays.copyOf(data, data.length + id.length());
			System.arraycopy(id.getBytes(StandardCharsets.UTF_8), 0, withId, data.length, id.length());
			data = withId;
		}
		to.peer.sendBytes(data);
	}

	@Override
	public void onClose() {
		if (id != null) {
			BY_ID.remove(id, this);
			INSTANCES.values().removeIf(id::equals);
		}
	}

	@Override
	public void keepAlive() {
		if (session != null) {
			peer.sendText("heartbeat");
		}
	}
}
