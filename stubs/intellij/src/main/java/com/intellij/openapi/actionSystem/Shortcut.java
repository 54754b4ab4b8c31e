// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** A way to invoke an action from the keyboard or mouse. */
public abstract class Shortcut {
}
