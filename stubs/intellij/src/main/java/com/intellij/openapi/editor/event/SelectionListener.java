// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface SelectionListener extends EventListener {
	default void selectionChanged(SelectionEvent e) {
	}
}
