package com.privavik.codetogether.idetoide.search;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.structs.SearchInWorkspaceResult;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes the results of searches run on the host to the searches that started them, by the id the
 * host's search service returned. The results arrive as the JSON of a batch of results, encrypted
 * when the session is end-to-end, and are decrypted with the connection they came on.
 * <p>
 * Results may arrive before the searcher has its id, so events for an id nobody registered yet are
 * kept for a while and handed over on registration. Events for searches their owner gave up are
 * dropped.
 */
public class RemoteSearchBinding {

    /** Receives the results of one search, on the thread they arrived on. */
    public interface SearchListener {

        /** A batch of results; may come several times. */
        void onResult(List<SearchInWorkspaceResult> results);

        /** The search ended; error is null unless it failed. Nothing follows. */
        void onDone(String error);
    }

    /**
     * One instance serves all sessions, so search ids from different connections share these maps.
     */
    private static final RemoteSearchBinding INSTANCE = new RemoteSearchBinding();

    /** How long events for an unregistered id are kept. */
    private static final long EARLY_EVENTS_TTL_MS = 60_000;
    /** Most ids with kept events, and most abandoned ids remembered. */
    private static final int MAX_TRACKED = 64;

    private final Map<Integer, SearchListener> listeners = new HashMap<>();
    private final Map<Integer, EarlyEvents> earlyEvents = new LinkedHashMap<>();
    private final Set<Integer> abandoned = new LinkedHashSet<>();

    public static RemoteSearchBinding getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the listener receive the events of the search; the events that already arrived for it
     * are delivered first, in order, before this returns.
     */
    public synchronized void register(int searchId, SearchListener listener) {
        // Registering an id that was given up revives it, so its later events are delivered again.
        abandoned.remove(searchId);
        EarlyEvents early = earlyEvents.remove(searchId);
        if (early == null) {
            listeners.put(searchId, listener);
            return;
        }
        // Kept batches are replayed in arrival order while holding the lock, so no live event can
        // overtake them.
        for (List<SearchInWorkspaceResult> results : early.results) {
            deliverResults(listener, results);
        }
        // A search that already ended is told so at once and never stored, so the listener map
        // holds only running searches.
        if (early.done) {
            deliverDone(listener, early.error);
        } else {
            listeners.put(searchId, listener);
        }
    }

    /** Stops delivering the search's events; those still arriving are dropped. */
    public synchronized void unregister(int searchId) {
        listeners.remove(searchId);
        earlyEvents.remove(searchId);
        // The id is remembered so that late events are dropped instead of being kept as early
        // events.
        abandoned.add(searchId);
        // At most 64 given-up ids are remembered, the oldest forgotten first; late events for a
        // forgotten id are kept as early events again.
        trim(abandoned);
    }

    /**
     * One batch of results. The batch travels in encryptedPath: the JSON array of the results,
     * encrypted when the connection is end-to-end; results given in matches are added, and when
     * encryptedPath decrypts to a plain path instead of an array, it is the file of those of them
     * that name none.
     */
    public void fireOnResult(int searchId, SearchInWorkspaceResult[] matches, String encryptedPath, IClBackendConnection conn) {
        // Decoding runs outside the lock, so a slow decrypt holds up no other search; a search
        // given up meanwhile just loses the decoded batch.
        List<SearchInWorkspaceResult> results = decode(matches, encryptedPath, conn);
        synchronized (this) {
            if (abandoned.contains(searchId)) {
                return;
            }
            SearchListener listener = listeners.get(searchId);
            if (listener != null) {
                deliverResults(listener, results);
            } else {
                early(searchId).results.add(results);
            }
        }
    }

    /** The end of a search; its listener is removed after it is told. */
    public synchronized void fireOnDone(int searchId, String error) {
        // The end is the last event of a search, so its given-up mark is cleared with it.
        if (abandoned.remove(searchId)) {
            return;
        }
        SearchListener listener = listeners.remove(searchId);
        if (listener != null) {
            deliverDone(listener, error);
        } else {
            EarlyEvents early = early(searchId);
            early.done = true;
            early.error = error;
        }
    }

    private List<SearchInWorkspaceResult> decode(SearchInWorkspaceResult[] matches, String encryptedPath, IClBackendConnection conn) {
        List<SearchInWorkspaceResult> results = new ArrayList<>();
        String path = null;
        if (encryptedPath != null && !encryptedPath.isEmpty()) {
            try {
                // Without a connection, or on one that is not end-to-end, the text is used as it
                // came.
                String decrypted = conn != null && conn.isEndToEnd() ? conn.decrypt(encryptedPath, false) : encryptedPath;
                String text = decrypted != null ? decrypted.trim() : "";
                if (text.startsWith("[")) {
                    SearchInWorkspaceResult[] batch = JsonUtil.fromJson(text, SearchInWorkspaceResult[].class);
                    if (batch != null) {
                        for (SearchInWorkspaceResult result : batch) {
                            if (result != null) {
                                results.add(result);
                            }
                        }
                    }
                } else if (!text.isEmpty()) {
                    path = text;
                }
            } catch (RuntimeException e) {
                CodeTogetherCore.log("Could not read search results", e);
            }
        }
        if (matches != null) {
            for (SearchInWorkspaceResult match : matches) {
                if (match != null) {
                    if (match.fileUri == null) {
                        match.fileUri = path;
                    }
                    results.add(match);
                }
            }
        }
        return results;
    }

    private void deliverResults(SearchListener listener, List<SearchInWorkspaceResult> results) {
        // Empty batches, including kept ones, are never passed on, so a listener never sees an
        // empty list.
        if (results.isEmpty()) {
            return;
        }
        try {
            listener.onResult(Collections.unmodifiableList(results));
        } catch (RuntimeException e) {
            CodeTogetherCore.log(e);
        }
    }

    private void deliverDone(SearchListener listener, String error) {
        try {
            listener.onDone(error);
        } catch (RuntimeException e) {
            CodeTogetherCore.log(e);
        }
    }

    /** The kept events of the id, dropping those kept too long, and the oldest beyond the limit. */
    private EarlyEvents early(int searchId) {
        long now = System.currentTimeMillis();
        // Expiry happens only when another early event arrives; there is no timer.
        earlyEvents.values().removeIf(e -> now - e.created > EARLY_EVENTS_TTL_MS);
        EarlyEvents early = earlyEvents.computeIfAbsent(searchId, id -> new EarlyEvents(now));
        // The map keeps insertion order, so the oldest ids are dropped once more than 64 are kept.
        trim(earlyEvents.keySet());
        return early;
    }

    private static void trim(Set<Integer> ids) {
        Iterator<Integer> it = ids.iterator();
        // Removes from the front of the insertion order; with 65 ids, only the first inserted
        // goes.
        while (ids.size() > MAX_TRACKED && it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    private static final class EarlyEvents {
        final long created;
        /**
         * One list per batch, so the batches are replayed as they arrived.
         */
        final List<List<SearchInWorkspaceResult>> results = new ArrayList<>();
        boolean done;
        String error;

        EarlyEvents(long created) {
            this.created = created;
        }
    }
}
