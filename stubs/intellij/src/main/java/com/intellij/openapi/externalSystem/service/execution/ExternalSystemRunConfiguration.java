// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings;

/**
 * A run configuration of an external build system. The stand-in runs no external systems, so none
 * is ever created by it; the type exists for the plug-in's checks.
 */
public abstract class ExternalSystemRunConfiguration implements RunConfiguration {
	private final ExternalSystemTaskExecutionSettings settings = new ExternalSystemTaskExecutionSettings();

	public ExternalSystemTaskExecutionSettings getSettings() {
		return settings;
	}
}
