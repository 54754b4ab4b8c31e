// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The stand-in shows no completion lists, so there is never an active one.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class LookupManager {
	private static final LookupManager NONE = new LookupManager();

	public static LookupManager getInstance(Project project) {
		return project != null ? project.getService(LookupManager.class) : NONE;
	}

	public @Nullable LookupEx getActiveLookup() {
		return null;
	}
}
