// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

/**
 * Work run by ProgressManager with a progress indicator. After run() the callbacks onSuccess (or
 * onCancel, or onThrowable) and then onFinished are called on the Swing event thread.
 */
public abstract class Task {
	private final Project project;
	private final String title;
	private final boolean canBeCancelled;

	protected Task(Project project, String title, boolean canBeCancelled) {
		this.project = project;
		this.title = title;
		this.canBeCancelled = canBeCancelled;
	}

	public abstract void run(ProgressIndicator indicator);

	public void onSuccess() {
	}

	public void onCancel() {
	}

	public void onThrowable(Throwable error) {
		java.util.logging.Logger.getLogger(Task.class.getName()).log(java.util.logging.Level.WARNING,
				"Task '" + title + "' failed", error);
	}

	public void onFinished() {
	}

	public Project getProject() {
		return project;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCancellable() {
		return canBeCancelled;
	}

	/** Runs the task through the ProgressManager. */
	public void queue() {
		ProgressManager.getInstance().run(this);
	}

	/** Runs on a pooled thread; the caller does not wait. */
	public abstract static class Backgroundable extends Task {
		public Backgroundable(Project project, String title) {
			this(project, title, true);
		}

		public Backgroundable(Project project, String title, boolean canBeCancelled) {
			super(project, title, canBeCancelled);
		}
	}

	/** Runs on a pooled thread while the caller waits (the Swing events keep being handled). */
	public abstract static class Modal extends Task {
		public Modal(Project project, String title, boolean canBeCancelled) {
			super(project, title, canBeCancelled);
		}
	}
}
