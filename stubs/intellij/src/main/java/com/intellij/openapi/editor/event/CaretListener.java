// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface CaretListener extends EventListener {
	default void caretPositionChanged(CaretEvent event) {
	}
}
