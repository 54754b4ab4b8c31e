// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

/** A runnable that may throw T. */
@FunctionalInterface
public interface ThrowableRunnable<T extends Throwable> {
	void run() throws T;
}
