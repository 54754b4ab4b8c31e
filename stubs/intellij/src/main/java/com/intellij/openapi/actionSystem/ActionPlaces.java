// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** Names of the places an action is performed from. */
public abstract class ActionPlaces {
    public static final String UNKNOWN = "unknown";
    public static final String KEYBOARD_SHORTCUT = "keyboard shortcut";
    public static final String POPUP = "popup";
    public static final String TOOLBAR = "toolbar";
}
