// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.externalSystem.model.execution;

/** The settings of an external-system (e.g. Gradle) run: a plain bean. */
public class ExternalSystemTaskExecutionSettings {
	private String externalSystemIdString;
	private String scriptParameters;

	public String getExternalSystemIdString() {
		return externalSystemIdString;
	}

	public void setExternalSystemIdString(String externalSystemIdString) {
		this.externalSystemIdString = externalSystemIdString;
	}

	public String getScriptParameters() {
		return scriptParameters;
	}

	public void setScriptParameters(String scriptParameters) {
		this.scriptParameters = scriptParameters;
	}
}
