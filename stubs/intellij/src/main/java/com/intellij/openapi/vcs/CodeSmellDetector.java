// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The language engine is not rebuilt: the one inspection is the highlighting's text check (TextHighlighting).
package com.intellij.openapi.vcs;

import com.intellij.codeInsight.CodeSmellInfo;
import com.intellij.codeInsight.daemon.impl.TextHighlighting;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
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

	/** The problems the highlighting's text check finds in the files. */
	public @NotNull List<CodeSmellInfo> findCodeSmells(@NotNull List<? extends VirtualFile> files) throws ProcessCanceledException {
		if (project.isDisposed()) {
			throw new ProcessCanceledException();
		}
		List<CodeSmellInfo> problems = new ArrayList<>();
		for (VirtualFile file : files) {
			Document document = FileDocumentManager.getInstance().getDocument(file);
			if (document != null) {
				TextHighlighting.problems(document.getCharsSequence()).forEach(info -> problems.add(new CodeSmellInfo(document,
						info.getDescription(), new TextRange(info.startOffset, info.endOffset), info.getSeverity())));
			}
		}
		return problems;
	}
}
