/*
 * Keeps one shared map from document URI to its current revision id, plus a per-URI host counter
 * that only increment advances. Every public method is synchronized, so the map is used by one
 * thread at a time.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.apis.structs.RevisionId;

import java.util.HashMap;
import java.util.Map;

public class RevisionManager {

    public static final RevisionManager INSTANCE = new RevisionManager();

    private static final class RevisionHandle {
        RevisionId current = new RevisionId("host", 0);
        int hostRevision = 0;
    }

    /**
     * An entry is created on first lookup with current ("host", 0) and is not removed by any
     * method here.
     */
    private final Map<String, RevisionHandle> revisions = new HashMap<>();

    private RevisionManager() {

    }

    public synchronized boolean matches(String uri, RevisionId before) {
        return handle(uri).current.equals(before);
    }

    /**
     * Replaces current without touching hostRevision: after two increments and an update, the next
     * increment still yields ("host", 3).
     */
    public synchronized void update(String uri, RevisionId after) {
        handle(uri).current = after;
    }

    public synchronized RevisionId current(String uri) {
        return handle(uri).current;
    }

    public synchronized RevisionId increment(String uri) {
        RevisionHandle handle = handle(uri);
        handle.hostRevision++;
        handle.current = new RevisionId("host", handle.hostRevision);
        return handle.current;
    }

    private RevisionHandle handle(String uri) {
        RevisionHandle handle = revisions.get(uri);
        if (handle == null) {
            handle = new RevisionHandle();
            revisions.put(uri, handle);
        }
        return handle;
    }
}
