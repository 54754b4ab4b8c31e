// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.navigation;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public interface ChooseByNameContributor {
	@NotNull
	String[] getNames(Project project, boolean includeNonProjectItems);

	@NotNull
	NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems);
}
