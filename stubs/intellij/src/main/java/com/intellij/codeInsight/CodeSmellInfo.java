// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

/** A problem found in a document, with its place and severity. */
public final class CodeSmellInfo {
	private final Document document;
	private final String description;
	private final TextRange textRange;
	private final HighlightSeverity severity;

	public CodeSmellInfo(@NotNull Document document, @NotNull String description, @NotNull TextRange textRange,
			@NotNull HighlightSeverity severity) {
		this.document = document;
		this.description = description;
		this.textRange = textRange;
		this.severity = severity;
	}

	public @NotNull Document getDocument() {
		return document;
	}

	public @NotNull String getDescription() {
		return description;
	}

	public @NotNull TextRange getTextRange() {
		return textRange;
	}

	public @NotNull HighlightSeverity getSeverity() {
		return severity;
	}

	public int getStartLine() {
		return document.getLineNumber(textRange.getStartOffset());
	}

	public int getStartColumn() {
		return textRange.getStartOffset() - document.getLineStartOffset(getStartLine());
	}
}
