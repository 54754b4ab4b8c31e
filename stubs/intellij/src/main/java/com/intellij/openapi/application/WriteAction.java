// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

/** Runs code as a write action of the application, in place on the calling thread. */
public final class WriteAction {
	private WriteAction() {
	}

	public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
		compute(() -> {
			action.run();
			return null;
		});
	}

	/**
	 * Any thread; platform needs the event thread.
	 */
	public static <T, E extends Throwable> T compute(ThrowableComputable<T, E> action) throws E {
		return com.intellij.openapi.application.impl.ApplicationImpl.inWriteAction(action);
	}
}
