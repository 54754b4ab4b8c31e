// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.keymap.impl;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import javax.swing.SwingUtilities;

/** Mouse helpers. */
public final class IdeMouseEventDispatcher {
    private IdeMouseEventDispatcher() {
    }

    /** A press in a window without focus asks focus for that window. */
    public static void requestFocusInNonFocusedWindow(MouseEvent event) {
        if (event.getID() != MouseEvent.MOUSE_PRESSED) {
            return;
        }
        Component component = event.getComponent();
        Window window = component == null ? null : SwingUtilities.getWindowAncestor(component);
        if (window != null && !window.isFocused()) {
            component.requestFocus();
        }
    }
}
