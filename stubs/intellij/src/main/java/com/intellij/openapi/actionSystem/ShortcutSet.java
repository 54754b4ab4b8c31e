// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** The shortcuts of an action. */
public interface ShortcutSet {
    Shortcut[] getShortcuts();
}
