// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.content;

/** Hears contents being added, removed and selected in a {@link ContentManager}. */
public interface ContentManagerListener {
    /**
     * Here the argument is a Content; the platform passes a ContentManagerEvent.
     */
    default void contentAdded(Content content) {
    }

    default void contentRemoved(Content content) {
    }

    default void selectionChanged(Content content) {
    }
}
