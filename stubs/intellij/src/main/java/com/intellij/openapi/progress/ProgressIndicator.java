// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.progress;

/** The progress of a running process: text, fraction, and cancellation. */
public interface ProgressIndicator {
	void start();

	void stop();

	boolean isRunning();

	void cancel();

	boolean isCanceled();

	/** Throws ProcessCanceledException when cancelled. */
	void checkCanceled();

	void setText(String text);

	String getText();

	void setText2(String text);

	String getText2();

	void setFraction(double fraction);

	double getFraction();

	void setIndeterminate(boolean indeterminate);

	boolean isIndeterminate();
}
