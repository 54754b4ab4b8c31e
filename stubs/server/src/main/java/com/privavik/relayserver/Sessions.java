// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): every session this server holds, by the id the host gave in setupConnection.
package com.privavik.relayserver;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

final class Sessions {

	final PayloadStore payloads = new PayloadStore();
	final ScheduledExecutorService timer;

	private final Map<String, RelaySession> byId = new ConcurrentHashMap<>();
	/** Every live session, also those whose host has not told its id yet. */
	private final Set<RelaySession> all = ConcurrentHashMap.newKeySet();

	/**
	 * Generic services whose host side is in other host IDEs, not in this plug-in ({@code abap_*}): a test plays
	 * that host, content in, reply content out (still end-to-end encrypted: the server holds no key).
	 */
	final Map<String, java.util.function.UnaryOperator<String>> otherHostServices = new ConcurrentHashMap<>();
	/** The newer client version the locator announces ({@code /ct/session/v1/start}), and whether it is required. */
	volatile String newerClient;
	volatile boolean updateRequired;

	Sessions(ScheduledExecutorService timer) {
		this.timer = timer;
	}

	/** A host opened {@code /remote/host}: a new session, known by id once the host answers setupConnection. */
	RelaySession newHostSession(HostSocket host) {
		RelaySession session = new RelaySession(this);
		all.add(session);
		session.hostConnected(host);
		return session;
	}

	/** Port-forwarding connection ids handed out → their session. */
	final Map<String, RelaySession> fwdIds = new ConcurrentHashMap<>();

	RelaySession findByFwdId(String id) {
		return fwdIds.get(id);
	}

	RelaySession find(String uuid) {
		return uuid == null ? null : byId.get(uuid);
	}

	/** Names a session; a live session under the same id (the host started again) ends. */
	void register(String uuid, RelaySession session) {
		RelaySession old = byId.put(uuid, session);
		if (old != null && old != session) {
			old.end("the host started the session again", false);
		}
	}

	/** Whether a host has connected and not yet told its session's id (setting it up). */
	boolean anySettingUp() {
		return all.stream().anyMatch(session -> session.uuid() == null);
	}

	void remove(RelaySession session) {
		all.remove(session);
		String uuid = session.uuid();
		if (uuid != null) {
			byId.remove(uuid, session);
			fwdIds.values().removeIf(session::equals);
			payloads.dropSession(uuid);
		}
	}

	/** Once a second: time limits, hosts that did not come back. */
	void tick() {
		long now = System.currentTimeMillis();
		for (RelaySession session : new ArrayList<>(all)) {
			session.tick(now);
		}
	}

	void endAll() {
		for (RelaySession session : new ArrayList<>(all)) {
			session.end("the server stopped", false);
		}
	}
}
