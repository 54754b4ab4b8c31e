// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): large payloads (the project tree) that the host uploads over HTTP and a participant downloads.
package com.privavik.relayserver;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The host hands out a payload id and uploads in the background, so a download may come first: it waits for the
 * upload. The bytes are stored as sent (encrypted by the host) and kept for a while after the upload.
 */
final class PayloadStore {

	static final long KEEP_MILLIS = TimeUnit.MINUTES.toMillis(15);

	private static final class Entry {
		final CompletableFuture<byte[]> body = new CompletableFuture<>();
		volatile long storedAt = System.currentTimeMillis();
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	private static String key(String session, String payloadId) {
		return session + "/" + payloadId;
	}

	void put(String session, String payloadId, byte[] body) {
		Entry entry = entries.computeIfAbsent(key(session, payloadId), k -> new Entry());
		entry.storedAt = System.currentTimeMillis();
		entry.body.complete(body);
	}

	/** Completes with the body once uploaded; the caller bounds the wait. */
	CompletableFuture<byte[]> get(String session, String payloadId) {
		return entries.computeIfAbsent(key(session, payloadId), k -> new Entry()).body;
	}

	void dropSession(String session) {
		entries.keySet().removeIf(k -> k.startsWith(session + "/"));
	}

	/** Forgets old payloads, and waits nobody satisfied. */
	void expire() {
		long now = System.currentTimeMillis();
		for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
			Entry entry = it.next();
			if (now - entry.storedAt > KEEP_MILLIS) {
				entry.body.completeExceptionally(new IllegalStateException("expired"));
				it.remove();
			}
		}
	}
}
