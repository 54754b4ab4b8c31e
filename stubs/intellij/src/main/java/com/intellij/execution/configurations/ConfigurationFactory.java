// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the run configurations of one {@link ConfigurationType}. */
public abstract class ConfigurationFactory {
  private final ConfigurationType type;

  protected ConfigurationFactory(@NotNull ConfigurationType type) {
    this.type = type;
  }

  /**
   * Returns the type id in this stub; IntelliJ's default returns getName(), which may be
   * localized.
   */
  public @NotNull String getId() {
    return type.getId();
  }

  public @NotNull String getName() {
    return type.getDisplayName();
  }

  public @NotNull ConfigurationType getType() {
    return type;
  }

  public abstract @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project);

  /** Class of the options object a configuration of this factory keeps; null for plain options. */
  public @Nullable Class<? extends BaseState> getOptionsClass() {
    return null;
  }
}
