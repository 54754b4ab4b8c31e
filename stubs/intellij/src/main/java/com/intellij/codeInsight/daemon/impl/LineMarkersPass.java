// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The only line marker provider of the stand-in is the run-marker one (its contributors come from plugin.xml).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.execution.lineMarker.RunLineMarkerProvider;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LineMarkersPass {
	private LineMarkersPass() {
	}

	/**
	 * Ignores both arguments; the platform picks providers by language.
	 */
	public static @NotNull List<LineMarkerProvider> getMarkerProviders(@NotNull Language language, @NotNull Project project) {
		return List.of(RunLineMarkerProvider.getInstance());
	}
}
