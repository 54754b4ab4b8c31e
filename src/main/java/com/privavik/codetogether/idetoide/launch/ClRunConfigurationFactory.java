/*
 * Creates ClRunConfiguration instances for ClRunConfigurationType. It reports the same ID as the
 * type and names ClRunConfigurationOptions as the options class. Template configurations start out
 * named "Remote Run".
 */
package com.privavik.codetogether.idetoide.launch;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClRunConfigurationFactory extends ConfigurationFactory
{
  protected ClRunConfigurationFactory( ConfigurationType type ) {
    super( type );
  }

  @Override
  public @NotNull String getId() {
    return ClRunConfigurationType.ID;
  }

  @Override
  public @NotNull RunConfiguration createTemplateConfiguration( @NotNull Project project ) {
    return new ClRunConfiguration( project, this, "Remote Run" );
  }

  @Override
  public @Nullable Class<? extends BaseState> getOptionsClass() {
    // The platform builds this options class for each configuration, which is what the cast in
    // ClRunConfiguration.getOptions relies on.
    return ClRunConfigurationOptions.class;
  }
}
