// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Something that can be shown in an editor; by default it cannot.
package com.intellij.pom;

public interface Navigatable {
	default void navigate(boolean requestFocus) {
	}

	default boolean canNavigate() {
		return false;
	}

	default boolean canNavigateToSource() {
		return canNavigate();
	}
}
