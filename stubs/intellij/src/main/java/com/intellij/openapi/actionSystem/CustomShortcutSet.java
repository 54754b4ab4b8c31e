// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import javax.swing.KeyStroke;

/** A fixed list of shortcuts. */
public final class CustomShortcutSet implements ShortcutSet {
    public static final CustomShortcutSet EMPTY = new CustomShortcutSet(new Shortcut[0]);

    private final Shortcut[] shortcuts;

    public CustomShortcutSet(Shortcut... shortcuts) {
        this.shortcuts = shortcuts.clone();
    }

    public CustomShortcutSet(KeyStroke... keyStrokes) {
        this.shortcuts = new Shortcut[keyStrokes.length];
        for (int i = 0; i < keyStrokes.length; i++) {
            shortcuts[i] = new KeyboardShortcut(keyStrokes[i], null);
        }
    }

    @Override
    public Shortcut[] getShortcuts() {
        return shortcuts.clone();
    }
}
