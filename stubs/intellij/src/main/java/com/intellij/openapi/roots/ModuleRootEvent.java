// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

import java.util.EventObject;

/** A change of the roots (content, excluded folders) of a project's modules. */
public class ModuleRootEvent extends EventObject {
	private final boolean fileTypesChanged;

	public ModuleRootEvent(Project project, boolean fileTypesChanged) {
		super(project);
		this.fileTypesChanged = fileTypesChanged;
	}

	public Project getProject() {
		return (Project) getSource();
	}

	/** True when the change comes from the file types (e.g. the ignored names) and not from the modules. */
	public boolean isCausedByFileTypesChange() {
		return fileTypesChanged;
	}
}
