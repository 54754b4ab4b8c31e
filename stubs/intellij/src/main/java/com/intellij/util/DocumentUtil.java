// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

import com.intellij.openapi.editor.Document;

public final class DocumentUtil {
	private DocumentUtil() {
	}

	/** The spaces and tabs at the start of the line that holds the offset. */
	public static CharSequence getIndent(Document document, int offset) {
		CharSequence text = document.getText();
		// Clamped here; the platform throws instead.
		int end = Math.max(0, Math.min(offset, text.length()));
		int lineStart = end;
		while (lineStart > 0 && text.charAt(lineStart - 1) != '\n' && text.charAt(lineStart - 1) != '\r') {
			lineStart--;
		}
		int i = lineStart;
		while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
			i++;
		}
		return text.subSequence(lineStart, i);
	}
}
