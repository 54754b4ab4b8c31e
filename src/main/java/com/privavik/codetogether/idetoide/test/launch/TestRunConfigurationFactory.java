/*
 * Supplies the single factory of the remote test configuration type: it creates template
 * configurations named "Remote Test" and tells the platform to store their settings in
 * TestRunConfigurationOptions.
 */
package com.privavik.codetogether.idetoide.test.launch;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunConfigurationFactory extends ConfigurationFactory {

  protected TestRunConfigurationFactory(ConfigurationType type) {
    super(type);
  }

  @NotNull
  @Override
  public String getId() {
    // Reuses the type's id as the factory id.
    return TestRunConfigurationType.ID;
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new TestRunConfiguration(project, this, "Remote Test");
  }

  @Nullable
  @Override
  public Class<? extends BaseState> getOptionsClass() {
    return TestRunConfigurationOptions.class;
  }
}
