// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

import java.awt.Point;

import javax.swing.JComponent;

/** A view of a document with a caret, a selection, a scroll position and highlighters. */
public interface Editor extends UserDataHolder {
	Document getDocument();

	Project getProject();

	boolean isDisposed();

	boolean isViewer();

	CaretModel getCaretModel();

	SelectionModel getSelectionModel();

	ScrollingModel getScrollingModel();

	MarkupModel getMarkupModel();

	/** The whole editor component (a scroll pane around the text). */
	JComponent getComponent();

	/** The component showing the text. */
	JComponent getContentComponent();

	int getLineHeight();

	LogicalPosition offsetToLogicalPosition(int offset);

	int logicalPositionToOffset(LogicalPosition position);

	Point logicalPositionToXY(LogicalPosition position);
}
