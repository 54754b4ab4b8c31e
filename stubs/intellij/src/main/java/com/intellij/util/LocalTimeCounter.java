// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

import java.util.concurrent.atomic.AtomicLong;

/** A process-wide counter used as a modification stamp: every call returns a larger value. */
public final class LocalTimeCounter {
	private static final AtomicLong COUNTER = new AtomicLong();

	private LocalTimeCounter() {
	}

	public static long currentTime() {
		return COUNTER.incrementAndGet();
	}
}
