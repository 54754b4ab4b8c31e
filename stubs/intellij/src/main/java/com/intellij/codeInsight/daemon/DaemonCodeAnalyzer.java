// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// There are no highlighting passes in the stand-in, so restarting them does nothing.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class DaemonCodeAnalyzer {
	public static @NotNull DaemonCodeAnalyzer getInstance(@NotNull Project project) {
		return project.getService(DaemonCodeAnalyzer.class);
	}

	public void restart(@NotNull PsiFile file) {
		// nothing to re-run
	}
}
