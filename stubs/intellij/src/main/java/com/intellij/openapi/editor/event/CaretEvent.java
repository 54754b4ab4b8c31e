// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;

import java.util.EventObject;

public class CaretEvent extends EventObject {
	private final Caret caret;
	private final LogicalPosition oldPosition;
	private final LogicalPosition newPosition;

	public CaretEvent(Caret caret, LogicalPosition oldPosition, LogicalPosition newPosition) {
		super(caret.getEditor());
		this.caret = caret;
		this.oldPosition = oldPosition;
		this.newPosition = newPosition;
	}

	public Editor getEditor() {
		return (Editor) getSource();
	}

	public Caret getCaret() {
		return caret;
	}

	public LogicalPosition getOldPosition() {
		return oldPosition;
	}

	public LogicalPosition getNewPosition() {
		return newPosition;
	}
}
