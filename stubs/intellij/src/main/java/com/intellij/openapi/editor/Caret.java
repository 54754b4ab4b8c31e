// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

public interface Caret {
	Editor getEditor();

	int getOffset();

	LogicalPosition getLogicalPosition();

	void moveToOffset(int offset);

	int getSelectionStart();

	int getSelectionEnd();

	boolean hasSelection();

	String getSelectedText();

	void setSelection(int startOffset, int endOffset);

	void removeSelection();
}
