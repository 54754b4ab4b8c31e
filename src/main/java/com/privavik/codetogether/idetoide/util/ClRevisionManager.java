/*
 * Tracks the latest revision id and a local counter for each document URI, in one shared instance
 * whose public methods are synchronized. matches checks whether an incoming edit was based on the
 * current revision, update records a revision from elsewhere, and increment issues the next local
 * one. The first access to a URI seeds its entry.
 */
package com.privavik.codetogether.idetoide.util;

import com.privavik.codetogether.apis.structs.RevisionId;

import java.util.HashMap;
import java.util.Map;

public class ClRevisionManager {

    public static final ClRevisionManager INSTANCE = new ClRevisionManager();

    private final Map<String, RevisionHandle> revisions;

    private ClRevisionManager() {
        this.revisions = new HashMap<>();
    }

    public synchronized boolean matches(String uri, RevisionId before, String participant) {
        RevisionHandle handle = handle(uri, participant);

        return handle.current.equals(before);
    }

    public synchronized void update(String uri, RevisionId after) {
        handle(uri, after).current = after;
    }

    public synchronized RevisionId current(String uri, String participant) {
        RevisionHandle handle = handle(uri, participant);

        return handle.current;
    }

    /**
     * The counter is separate from current, so update never advances it; on a new URI for
     * participant p, increment yields (p, 1), and after an update to another participant's
     * revision the next increment yields (p, 2).
     */
    public synchronized RevisionId increment(String uri, String participant) {
        RevisionHandle handle = handle(uri, participant);
        handle.participantRevision += 1;
        handle.current = new RevisionId(participant, handle.participantRevision);

        return handle.current;
    }

    private RevisionHandle handle(String uri, String participant) {
        return this.revisions.computeIfAbsent(uri, s -> {
            RevisionHandle h = new RevisionHandle();
            h.current = new RevisionId(participant, 0);

            return h;
        });
    }

    private RevisionHandle handle(String uri, RevisionId initial) {
        return this.revisions.computeIfAbsent(uri, s -> {
            RevisionHandle h = new RevisionHandle();
            h.current = initial;

            return h;
        });
    }

    // INNER CLASSES

    private static final class RevisionHandle {
        RevisionId current;
        int participantRevision;
    }
}
