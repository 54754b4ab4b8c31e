// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.impl.ProjectManagerImpl;

public abstract class ProjectManagerEx extends ProjectManager {
	public static ProjectManagerEx getInstanceEx() {
		return ProjectManagerImpl.getInstanceImpl();
	}

	/** Closes the project and disposes it. */
	public abstract boolean closeAndDispose(Project project);
}
