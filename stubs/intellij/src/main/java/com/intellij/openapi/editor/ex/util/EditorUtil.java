// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.ex.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.util.Disposer;

public final class EditorUtil {
	private EditorUtil() {
	}

	/** Disposes the disposable when the editor is released (at once if it already is). */
	public static void disposeWithEditor(Editor editor, Disposable disposable) {
		if (editor.isDisposed()) {
			Disposer.dispose(disposable);
		} else if (editor instanceof EditorImpl) {
			Disposer.register(((EditorImpl) editor).getDisposable(), disposable);
		}
	}

	/** The document line shown at this y coordinate (lines are getLineHeight() pixels high), within the document. */
	public static int yPositionToLogicalLine(Editor editor, int y) {
		int lineHeight = Math.max(1, editor.getLineHeight());
		int lastLine = Math.max(0, editor.getDocument().getLineCount() - 1);
		// Folding and soft wraps are ignored here, unlike in the platform.
		return Math.max(0, Math.min(lastLine, y / lineHeight));
	}
}
