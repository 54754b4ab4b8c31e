// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.progress;

/** Thrown by checkCanceled() when the running process was cancelled. */
public class ProcessCanceledException extends RuntimeException {
	public ProcessCanceledException() {
		super("Canceled");
	}
}
