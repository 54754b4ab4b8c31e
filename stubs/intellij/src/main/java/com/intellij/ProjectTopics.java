// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij;

import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.util.messages.Topic;

/** Project message bus topics for changes of the modules and of their roots. */
public final class ProjectTopics {
	public static final Topic<ModuleRootListener> PROJECT_ROOTS = new Topic<>("project root changes", ModuleRootListener.class);

	public static final Topic<ModuleListener> MODULES = new Topic<>("modules added or removed from project", ModuleListener.class);

	private ProjectTopics() {
	}
}
