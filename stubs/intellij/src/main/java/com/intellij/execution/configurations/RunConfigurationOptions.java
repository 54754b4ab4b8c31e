// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;

/** Stored state of a run configuration; subclasses add their fields. */
public class RunConfigurationOptions extends BaseState {
}
