// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class CodeCompletionHandlerBase {
	/** Marks lookup elements that insert without the completion popup. */
	public static final Key<Boolean> DIRECT_INSERTION = Key.create("CodeCompletionHandlerBase.directInsertion");

	/** Types the completion character after the inserted item (unless it is already there) and moves past it. */
	public static void addCompletionChar(@NotNull InsertionContext context, @NotNull LookupElement item) {
		Editor editor = context.getEditor();
		Document document = context.getDocument();
		int offset = editor.getCaretModel().getOffset();
		char c = context.getCompletionChar();
		if (offset < document.getTextLength() && document.getCharsSequence().charAt(offset) == c) {
			editor.getCaretModel().moveToOffset(offset + 1);
		} else {
			document.insertString(offset, String.valueOf(c));
			editor.getCaretModel().moveToOffset(offset + 1);
		}
	}
}
