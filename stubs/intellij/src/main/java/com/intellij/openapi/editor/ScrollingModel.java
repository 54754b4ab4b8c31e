// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.VisibleAreaListener;

import java.awt.Rectangle;

public interface ScrollingModel {
	/** The part of the editor's content shown, in pixels. */
	Rectangle getVisibleArea();

	void scrollTo(LogicalPosition position, ScrollType scrollType);

	void scrollToCaret(ScrollType scrollType);

	void addVisibleAreaListener(VisibleAreaListener listener);

	void removeVisibleAreaListener(VisibleAreaListener listener);
}
