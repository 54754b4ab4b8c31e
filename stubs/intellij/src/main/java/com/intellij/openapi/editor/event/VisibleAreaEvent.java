// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.Rectangle;
import java.util.EventObject;

public class VisibleAreaEvent extends EventObject {
	private final Rectangle oldRectangle;
	private final Rectangle newRectangle;

	public VisibleAreaEvent(Editor editor, Rectangle oldRectangle, Rectangle newRectangle) {
		super(editor);
		this.oldRectangle = oldRectangle;
		this.newRectangle = newRectangle;
	}

	public Editor getEditor() {
		return (Editor) getSource();
	}

	public Rectangle getOldRectangle() {
		return oldRectangle;
	}

	public Rectangle getNewRectangle() {
		return newRectangle;
	}
}
