// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

/** A shortcut of one key stroke, or two pressed one after the other. */
public final class KeyboardShortcut extends Shortcut {
    private final KeyStroke firstKeyStroke;
    private final KeyStroke secondKeyStroke;

    public KeyboardShortcut(KeyStroke firstKeyStroke, KeyStroke secondKeyStroke) {
        this.firstKeyStroke = firstKeyStroke;
        this.secondKeyStroke = secondKeyStroke;
    }

    public KeyStroke getFirstKeyStroke() {
        return firstKeyStroke;
    }

    public KeyStroke getSecondKeyStroke() {
        return secondKeyStroke;
    }

    @Override
    public String toString() {
        return secondKeyStroke == null ? String.valueOf(firstKeyStroke) : firstKeyStroke + ", " + secondKeyStroke;
    }
}
