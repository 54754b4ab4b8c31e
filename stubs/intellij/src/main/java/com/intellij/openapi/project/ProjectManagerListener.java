// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project;

/** Told when a project is opened and closed; every method does nothing unless overridden. */
public interface ProjectManagerListener {
	default void projectOpened(Project project) {
	}

	default void projectClosing(Project project) {
	}

	default void projectClosed(Project project) {
	}
}
