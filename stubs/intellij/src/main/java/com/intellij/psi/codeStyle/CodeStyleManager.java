// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Formatting is not rebuilt: reformatting only strips the trailing spaces and tabs of the lines in the range.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class CodeStyleManager {
	private final Project project;

	protected CodeStyleManager(@NotNull Project project) {
		this.project = project;
	}

	public static @NotNull CodeStyleManager getInstance(@NotNull Project project) {
		return project.getService(CodeStyleManager.class);
	}

	public @NotNull Project getProject() {
		return project;
	}

	/** Reformats the lines of the file touching startOffset..endOffset; run it inside a write action. */
	public void reformatText(@NotNull PsiFile file, int startOffset, int endOffset) {
		Document document = PsiDocumentManager.getInstance(project).getDocument(file);
		if (document == null || document.getTextLength() == 0) {
			return;
		}
		int start = Math.max(0, Math.min(startOffset, document.getTextLength()));
		int end = Math.max(start, Math.min(endOffset, document.getTextLength()));
		int firstLine = document.getLineNumber(start);
		int lastLine = document.getLineNumber(end);
		// bottom-up, so the offsets of the lines still to visit do not move
		for (int line = lastLine; line >= firstLine; line--) {
			int lineStart = document.getLineStartOffset(line);
			int lineEnd = document.getLineEndOffset(line);
			CharSequence text = document.getCharsSequence();
			int trimmedEnd = lineEnd;
			while (trimmedEnd > lineStart && (text.charAt(trimmedEnd - 1) == ' ' || text.charAt(trimmedEnd - 1) == '\t')) {
				trimmedEnd--;
			}
			if (trimmedEnd < lineEnd) {
				document.deleteString(trimmedEnd, lineEnd);
			}
		}
	}
}
