// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

/** A module of a project: a name and content roots (see ModuleRootManager). */
public interface Module {
	String getName();

	Project getProject();

	/** The module's descriptor file, or null for the module made from the project folder. */
	String getModuleFilePath();
}
