// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.problems;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;

/** Hears when files get, change or lose problems. */
public interface ProblemListener {
	Topic<ProblemListener> TOPIC = new Topic<>("problems", ProblemListener.class);

	default void scheduleValidation(@NotNull VirtualFile file) {
	}

	default void problemsAppeared(@NotNull VirtualFile file) {
	}

	default void problemsChanged(@NotNull VirtualFile file) {
	}

	default void problemsDisappeared(@NotNull VirtualFile file) {
	}
}
