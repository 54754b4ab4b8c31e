// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.progress;

import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.Project;

/** Runs tasks and processes with a plain ProgressIndicator; see CoreProgressManager. */
public abstract class ProgressManager {
	private static final CoreProgressManager INSTANCE = new CoreProgressManager();

	public static ProgressManager getInstance() {
		return INSTANCE;
	}

	/** Throws ProcessCanceledException when the indicator of the calling thread was cancelled. */
	public static void checkCanceled() {
		ProgressIndicator indicator = getInstance().getProgressIndicator();
		if (indicator != null) {
			indicator.checkCanceled();
		}
	}

	/** The indicator of the process running on the calling thread, or null. */
	public abstract ProgressIndicator getProgressIndicator();

	public abstract void run(Task task);

	/**
	 * Runs the process on a pooled thread with its own indicator and waits for it; false when it
	 * was cancelled.
	 */
	public abstract boolean runProcessWithProgressSynchronously(Runnable process, String title, boolean canBeCanceled,
			Project project);
}
