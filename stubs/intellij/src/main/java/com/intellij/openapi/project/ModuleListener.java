// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project;

import com.intellij.openapi.module.Module;
import com.intellij.util.Function;

import java.util.EventListener;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Listener of ProjectTopics.MODULES on a project's message bus; every method does nothing by default. */
public interface ModuleListener extends EventListener {
	default void moduleAdded(@NotNull Project project, @NotNull Module module) {
	}

	default void beforeModuleRemoved(@NotNull Project project, @NotNull Module module) {
	}

	default void moduleRemoved(@NotNull Project project, @NotNull Module module) {
	}

	/** The modules already carry their new names; oldNameProvider gives each one's previous name. */
	default void modulesRenamed(@NotNull Project project, @NotNull List<? extends Module> modules,
			@NotNull Function<? super Module, String> oldNameProvider) {
	}
}
