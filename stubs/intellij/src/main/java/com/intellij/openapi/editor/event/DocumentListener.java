// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface DocumentListener extends EventListener {
	default void beforeDocumentChange(DocumentEvent event) {
	}

	default void documentChanged(DocumentEvent event) {
	}
}
