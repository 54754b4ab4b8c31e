// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

public final class EditorModificationUtil {
	private EditorModificationUtil() {
	}

	/** Moves the caret by shift characters, kept inside the document. */
	public static void moveCaretRelatively(Editor editor, int shift) {
		CaretModel caretModel = editor.getCaretModel();
		int offset = caretModel.getOffset() + shift;
		caretModel.moveToOffset(Math.max(0, Math.min(offset, editor.getDocument().getTextLength())));
	}
}
