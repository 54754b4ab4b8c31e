// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

/** Fills a tool window registered from plugin.xml. */
public interface ToolWindowFactory {
    void createToolWindowContent(Project project, ToolWindow toolWindow);

    default void init(ToolWindow toolWindow) {
    }

    default boolean shouldBeAvailable(Project project) {
        return true;
    }

    /** Whether the tool window stays hidden when registered; otherwise it starts shown. */
    default boolean isDoNotActivateOnStart() {
        return false;
    }

    default boolean isApplicable(Project project) {
        return true;
    }
}
