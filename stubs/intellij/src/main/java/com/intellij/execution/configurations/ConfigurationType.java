// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.openapi.extensions.ExtensionPointName;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

/** A kind of run configuration, registered on the configurationType extension point. */
public interface ConfigurationType {
  ExtensionPointName<ConfigurationType> CONFIGURATION_TYPE_EP = ExtensionPointName.create("com.intellij.configurationType");

  @NotNull String getDisplayName();

  String getConfigurationTypeDescription();

  Icon getIcon();

  @NotNull String getId();

  ConfigurationFactory[] getConfigurationFactories();
}
