// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** A named, typed run profile of a project. */
public interface RunConfiguration extends RunProfile {
  @NotNull ConfigurationType getType();

  ConfigurationFactory getFactory();

  @NotNull Project getProject();

  void setName(String name);

  @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  default void checkConfiguration() {
  }

  default int getUniqueID() {
    return System.identityHashCode(this);
  }
}
