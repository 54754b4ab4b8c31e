// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.indexing;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** What a go-to-symbol search looks for; the stand-in has no indexes, so it only gets passed around. */
public class FindSymbolParameters {
	/** Parameters for looking up the pattern in the project (and its libraries when asked). */
	public static @NotNull FindSymbolParameters wrap(@NotNull String pattern, @NotNull Project project, boolean searchInLibraries) {
		// The arguments are ignored here; the platform keeps them.
		return new FindSymbolParameters();
	}
}
