// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.find.findInProject;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class FindInProjectManager {
	public static @NotNull FindInProjectManager getInstance(@NotNull Project project) {
		return project.getService(FindInProjectManager.class);
	}

	/** Find in project is always available (the search itself is FindInProjectUtil's). */
	public boolean isEnabled() {
		// Fixed true here; the platform's is false while a find is in progress.
		return true;
	}
}
