// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.module.impl;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import java.util.List;

public class ModuleImpl implements Module {
	private final String name;
	private final Project project;
	private final String moduleFilePath;
	private final List<ContentEntry> contentEntries;

	public ModuleImpl(String name, Project project, String moduleFilePath, List<ContentEntry> contentEntries) {
		this.name = name;
		this.project = project;
		this.moduleFilePath = moduleFilePath;
		this.contentEntries = List.copyOf(contentEntries);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Project getProject() {
		return project;
	}

	@Override
	public String getModuleFilePath() {
		return moduleFilePath;
	}

	/**
	 * This stub keeps content entries on the module itself; the platform's modules give them
	 * through ModuleRootManager instead.
	 */
	public List<ContentEntry> getContentEntries() {
		return contentEntries;
	}

	@Override
	public String toString() {
		return "Module '" + name + "'";
	}
}
