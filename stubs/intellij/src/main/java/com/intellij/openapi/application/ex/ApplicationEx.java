// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;

public interface ApplicationEx extends Application {
	/** The stand-in cannot start itself again: it closes the open projects and exits the process. */
	void restart();

	/** Closes the open projects, disposes the application and exits the process. */
	void exit();
}
