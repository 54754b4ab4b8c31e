// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The language engine is not rebuilt: no inspection runs here, so no file has code smells.
package com.intellij.openapi.vcs;

import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Runs the project's inspections over files that need not be open, and lists the problems found. */
public class CodeSmellDetector {
	private final Project project;

	public CodeSmellDetector(Project project) {
		this.project = project;
	}

	public static CodeSmellDetector getInstance(Project project) {
		return project.getService(CodeSmellDetector.class);
	}

	/** The problems of the files; always none in the stand-in, which has no inspections. */
	public @NotNull List<CodeSmellInfo> findCodeSmells(@NotNull List<? extends VirtualFile> files) throws ProcessCanceledException {
		if (project.isDisposed()) {
			throw new ProcessCanceledException();
		}
		return new ArrayList<>();
	}
}
