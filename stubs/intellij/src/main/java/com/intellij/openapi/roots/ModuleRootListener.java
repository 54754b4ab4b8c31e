// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/** Listener of ProjectTopics.PROJECT_ROOTS on a project's message bus; every method does nothing by default. */
public interface ModuleRootListener extends EventListener {
	default void beforeRootsChange(@NotNull ModuleRootEvent event) {
	}

	default void rootsChanged(@NotNull ModuleRootEvent event) {
	}
}
