/*
 * Registers the remote test configuration type with the IDE, giving its name, description, icon
 * and id, and exposes TestRunConfigurationFactory as its only factory.
 */
package com.privavik.codetogether.idetoide.test.launch;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;

import icons.CodeTogetherIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class TestRunConfigurationType implements ConfigurationType {

  static final String ID = "com.privavik.codetogether.TestRunConfigurationType";

  @NotNull
  @Override
  public String getDisplayName() {
    return "Remote Test (CodeTogether)";
  }

  @Override
  public String getConfigurationTypeDescription() {
    return "Runs tests on the host side during a CodeTogether session.";
  }

  @Override
  public Icon getIcon() {
    return CodeTogetherIcons.TestIcon;
  }

  @NotNull
  @Override
  public String getId() {
    return ID;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    // A new factory is created on each call, bound to this type instance.
    return new ConfigurationFactory[]{new TestRunConfigurationFactory(this)};
  }
}
