// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Base of run configurations: project, factory, name, and an options object made from the
 * factory's options class (or a plain {@link RunConfigurationOptions}) on first use.
 */
public abstract class RunConfigurationBase<T> implements RunConfiguration {
  private final Project project;
  private final ConfigurationFactory factory;
  private String name;
  private RunConfigurationOptions options;

  protected RunConfigurationBase(@NotNull Project project, ConfigurationFactory factory, String name) {
    this.project = project;
    this.factory = factory;
    this.name = name;
  }

  @Override
  public @NotNull Project getProject() {
    return project;
  }

  @Override
  public ConfigurationFactory getFactory() {
    return factory;
  }

  @Override
  public @NotNull ConfigurationType getType() {
    return factory.getType();
  }

  @Override
  public @NotNull String getName() {
    return name == null ? "" : name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  protected @NotNull RunConfigurationOptions getOptions() {
    synchronized (this) {
      if (options == null) {
        options = createOptions();
      }
      return options;
    }
  }

  private RunConfigurationOptions createOptions() {
    Class<? extends BaseState> optionsClass = factory == null ? null : factory.getOptionsClass();
    if (optionsClass == null) {
      return new RunConfigurationOptions();
    }
    try {
      java.lang.reflect.Constructor<? extends BaseState> constructor = optionsClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return (RunConfigurationOptions) constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create options " + optionsClass.getName(), e);
    }
  }

  @Override
  public String toString() {
    return getType().getDisplayName() + ": " + getName();
  }
}
