/*
 * Declares the "Remote Run (CodeTogether)" run configuration type to the IDE with one factory. ID
 * is shared with ClRunConfigurationFactory.getId, and ClRunManager finds configurations of this
 * type by its class.
 */
package com.privavik.codetogether.idetoide.launch;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;

import icons.CodeTogetherIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ClRunConfigurationType implements ConfigurationType
{
  static final String ID = "com.privavik.codetogether.SessionRunConfigurationType";

  @Override
  public @NotNull String getDisplayName() {
    return "Remote Run (CodeTogether)";
  }

  @Override
  public String getConfigurationTypeDescription() {
    return "Runs configuration on the host side during a CodeTogether session.";
  }

  @Override
  public Icon getIcon() {
    return CodeTogetherIcons.CodeTogetherIcon;
  }

  @Override
  public @NotNull String getId() {
    return ID;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    // A fresh factory is built on every call, each bound to this type instance.
    return new ConfigurationFactory[] { new ClRunConfigurationFactory( this ) };
  }
}
