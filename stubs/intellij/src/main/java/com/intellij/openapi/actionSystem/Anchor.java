// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

/** Where an action goes in a group, for {@link Constraints}. */
public enum Anchor {
    FIRST, LAST, BEFORE, AFTER
}
