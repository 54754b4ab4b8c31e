// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

public class CompletionUtil {
	private CompletionUtil() {
	}

	/** The identifier characters just before the completion offset in the editor's text. */
	public static @NotNull String findAlphanumericPrefix(@NotNull CompletionParameters parameters) {
		CharSequence text = parameters.getEditor().getDocument().getCharsSequence();
		int end = Math.min(parameters.getOffset(), text.length());
		int start = end;
		while (start > 0 && Character.isJavaIdentifierPart(text.charAt(start - 1))) {
			start--;
		}
		return text.subSequence(start, end).toString();
	}
}
