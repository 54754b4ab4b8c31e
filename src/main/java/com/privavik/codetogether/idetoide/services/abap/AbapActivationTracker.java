/*
 * Caches, per file URI, whether the ABAP backend says that file can be activated, and keeps each
 * answer for 30 seconds before asking again. lookupActivation returns the last finished answer at
 * once. If a lookup is still pending, it also registers the caller's handler, which runs only if
 * the final answer differs from the value returned. fileActivateableChange overwrites the cache
 * with a value pushed by the backend and schedules a toolbar refresh. Both methods are
 * synchronized, so they never update a tracker at the same time.
 */
package com.privavik.codetogether.idetoide.services.abap;

import com.privavik.codetogether.idetoide.apis.IClAbapService;
import com.privavik.codetogether.idetoide.comms.ClBackendConnection;
import com.privavik.codetogether.util.DeferredTask;
import com.intellij.ide.ActivityTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.wso2.lsp4intellij.utils.ApplicationUtils;

public class AbapActivationTracker {
	protected class LookupTracker {
		/**
		 * Epoch millis after which the next call issues a fresh lookup instead of reusing
		 * lastLookup.
		 */
		long nextLookup;
		CompletableFuture<Boolean> lastLookup;
	}

	public interface DelayedResultHandler {
		void receivedFinalValue(boolean value);
	}

	private Map<String, LookupTracker> lookups = Collections.synchronizedMap(new HashMap<>());
	private CompletableFuture<IClAbapService> service;
	private DeferredTask refreshToolbarJob;

	public AbapActivationTracker(ClBackendConnection conn) {
		this.service = conn.getService(IClAbapService.class);
	}

	public synchronized boolean lookupActivation(String uri, DelayedResultHandler callback) {
		LookupTracker tracker = lookups.get(uri);
		// Reads as true only for a finished, non-failed lookup that produced TRUE. No tracker, a
		// pending lookup, a failure or a null result all return false.
		boolean lastValue = tracker != null && tracker.lastLookup != null && tracker.lastLookup.isDone()
				&& !tracker.lastLookup.isCompletedExceptionally()
				&& Boolean.TRUE.equals(tracker.lastLookup.getNow(Boolean.FALSE));

		boolean attachToFuture = false;
		// With the 30-second window, a lookup at t=1000 sets nextLookup to 31000, so calls up to
		// t=31000 reuse the stored future.
		if (tracker == null || System.currentTimeMillis() > tracker.nextLookup) {
			// no lookup yet, or cache expired; issue a new lookup
			if (tracker == null) {
				tracker = new LookupTracker();
				lookups.put(uri, tracker);
			}
			tracker.nextLookup = System.currentTimeMillis() + 30000L; // cache for 30 seconds
			if (service.isDone()) {
				tracker.lastLookup = service.getNow(null).canActivate(uri);
			} else {
				LookupTracker fTracker = tracker;
				tracker.lastLookup = new CompletableFuture<>();
				service.thenAccept(s -> {
					s.canActivate(uri).thenAccept(result -> {
						fTracker.lastLookup.complete(result);
					});
				});
			}
		} else if (!tracker.lastLookup.isDone()) {
			// lookup in progress; attach a handler to the response
			attachToFuture = true;
		}

		// Only calls that find an unexpired lookup still pending attach. A call that starts a new
		// lookup gets no callback.
		if (attachToFuture) {
			tracker.lastLookup.thenAccept(result -> {
				if (result != null && result != lastValue) {
					callback.receivedFinalValue(result);
				}
			});
		}

		return lastValue;
	}

	public synchronized void fileActivateableChange(String uri, boolean canActivate) {
		LookupTracker tracker = lookups.get(uri);
		if (tracker == null) {
			tracker = new LookupTracker();
			lookups.put(uri, tracker);
		}
		tracker.nextLookup = System.currentTimeMillis() + 30000L; // cache for 30 seconds
		tracker.lastLookup = CompletableFuture.completedFuture(canActivate);
		scheduleToolbarRefresh();
	}

	public void scheduleToolbarRefresh() {
		if (refreshToolbarJob == null) {
			refreshToolbarJob = new DeferredTask() {
				@Override
				protected void run() {
					refreshToolbar();
				}
			};
		}
		refreshToolbarJob.schedule(150L);
	}

	protected void refreshToolbar() {
		// Incrementing ActivityTracker on the UI thread makes the IDE re-run action updates, so
		// toolbar enabled states are recomputed.
		ApplicationUtils.invokeLater(() -> ActivityTracker.getInstance().inc());
	}

}
