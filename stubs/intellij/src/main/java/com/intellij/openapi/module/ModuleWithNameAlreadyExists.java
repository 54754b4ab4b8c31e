// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.module;

public class ModuleWithNameAlreadyExists extends Exception {
	private final String moduleName;

	public ModuleWithNameAlreadyExists(String moduleName) {
		super("Module '" + moduleName + "' already exists in the project");
		this.moduleName = moduleName;
	}

	public String getModuleName() {
		return moduleName;
	}
}
