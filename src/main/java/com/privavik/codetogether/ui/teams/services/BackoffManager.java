package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.util.DeferredTask;

/**
 * Process-wide retry delay shared by all callers through static, unsynchronized state.
 */
public class BackoffManager {

  // from 1s, 5s, 10s, 15s, 30s, 45s and 1m
  private static final int[] BACKOFFS = new int[] {1000, 5000, 10000, 15000, 30000, 45000, 60000};
  // reset backoff after 2m
  private static final int BACKOFF_WINDOW = 120000;

  // the current backoff index in the BACKOFFS array
  private static int currentBackoff = 0;

  // the time after which the backoff is reset, or -1 when no backoff is active
  private static long backoffUntil = -1;

  public static long getCurrentBackoff() {
    // No backoff is active, so tasks run at once.
    if (backoffUntil == -1)
        return 0;
    // The window has passed with no new failure, so the delay starts over from zero.
    if (System.currentTimeMillis() > backoffUntil) {
      resetBackoff();
      return 0;
    }
    return BACKOFFS[currentBackoff];
  }

  public static void schedule(Runnable run) {
    DeferredTask.schedule(run, getCurrentBackoff());
  }

  /**
   * Each failure moves one step up, capped at the last entry, and extends the window by 2m from
   * now. The first failure already yields 5s, since the index moves from 0 to 1.
   */
  public static void triggerBackoff() {
    if (backoffUntil != -1) {
      // A stale window is cleared first so the step after a quiet spell restarts low.
      if (System.currentTimeMillis() > backoffUntil)
        resetBackoff();
    }
    backoffUntil = System.currentTimeMillis() + BACKOFF_WINDOW;
    currentBackoff = Math.min(currentBackoff+1, BACKOFFS.length-1);
  }

    public static void resetBackoff() {
    currentBackoff = 0;
    backoffUntil = -1;
  }

}
