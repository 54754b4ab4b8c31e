// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.components;

/** A per-project component (declared in plugin.xml); told when its project opens and closes. */
public interface ProjectComponent {
	default void projectOpened() {
	}

	default void projectClosed() {
	}
}
