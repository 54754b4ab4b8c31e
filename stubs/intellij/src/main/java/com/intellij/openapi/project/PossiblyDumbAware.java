// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project;

public interface PossiblyDumbAware {
	default boolean isDumbAware() {
		return this instanceof DumbAware;
	}
}
