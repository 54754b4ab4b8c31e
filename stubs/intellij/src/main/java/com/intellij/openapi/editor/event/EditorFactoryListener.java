// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface EditorFactoryListener extends EventListener {
	default void editorCreated(EditorFactoryEvent event) {
	}

	default void editorReleased(EditorFactoryEvent event) {
	}
}
