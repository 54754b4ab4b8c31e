// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One entry of a project's {@link RunManager}: a run configuration with its factory. */
public class RunnerAndConfigurationSettings {
  private final RunManager runManager;
  private final RunConfiguration configuration;
  private final ConfigurationFactory factory;
  private boolean temporary;

  RunnerAndConfigurationSettings(@NotNull RunManager runManager, @NotNull RunConfiguration configuration,
      @Nullable ConfigurationFactory factory) {
    this.runManager = runManager;
    this.configuration = configuration;
    this.factory = factory;
  }

  public @NotNull RunConfiguration getConfiguration() {
    return configuration;
  }

  public @Nullable ConfigurationFactory getFactory() {
    return factory;
  }

  public @NotNull ConfigurationType getType() {
    return configuration.getType();
  }

  public @NotNull String getName() {
    return configuration.getName();
  }

  /** Renames the configuration; a listed entry reports the change with its previous unique id. */
  public void setName(@NotNull String name) {
    String previous = getUniqueID();
    configuration.setName(name);
    runManager.fireChanged(this, previous);
  }

  /** Type id and name, e.g. "Application.Main". */
  public @NotNull String getUniqueID() {
    return getType().getId() + "." + getName();
  }

  public boolean isTemporary() {
    return temporary;
  }

  public void setTemporary(boolean temporary) {
    this.temporary = temporary;
  }

  @Override
  public String toString() {
    return getUniqueID();
  }
}
