// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.find;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** Keeps the project's find-in-project model. */
public class FindManager {
	private final FindModel findInProjectModel = new FindModel();

	public static @NotNull FindManager getInstance(@NotNull Project project) {
		return project.getService(FindManager.class);
	}

	public @NotNull FindModel getFindInProjectModel() {
		return findInProjectModel;
	}
}
