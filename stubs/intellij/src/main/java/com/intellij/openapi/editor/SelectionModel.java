// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.SelectionListener;

public interface SelectionModel {
	Editor getEditor();

	int getSelectionStart();

	int getSelectionEnd();

	boolean hasSelection();

	String getSelectedText();

	void setSelection(int startOffset, int endOffset);

	void removeSelection();

	void addSelectionListener(SelectionListener listener);

	void removeSelectionListener(SelectionListener listener);
}
