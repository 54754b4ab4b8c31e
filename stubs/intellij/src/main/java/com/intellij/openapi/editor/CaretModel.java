// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretListener;

/** The carets of an editor; this stand-in's editors have exactly one caret. */
public interface CaretModel {
	int getOffset();

	LogicalPosition getLogicalPosition();

	void moveToOffset(int offset);

	void moveToLogicalPosition(LogicalPosition position);

	Caret getPrimaryCaret();

	Caret getCurrentCaret();

	void addCaretListener(CaretListener listener);

	void removeCaretListener(CaretListener listener);
}
