// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.actions;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes configurations of one factory from a context (e.g. the element under the caret), and recognises them. */
public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> {
  public abstract @NotNull ConfigurationFactory getConfigurationFactory();

  protected abstract boolean setupConfigurationFromContext(@NotNull T configuration, @NotNull ConfigurationContext context,
      @NotNull Ref<PsiElement> sourceElement);

  public abstract boolean isConfigurationFromContext(@NotNull T configuration, @NotNull ConfigurationContext context);

  /** A new configuration set up from the context, or null when this producer does not apply. */
  @SuppressWarnings("unchecked")
  public @Nullable ConfigurationFromContext createConfigurationFromContext(@NotNull ConfigurationContext context) {
    Project project = context.getProject();
    ConfigurationFactory factory = getConfigurationFactory();
    if (project == null || factory == null) {
      return null;
    }
    // Starts from a fresh factory template with an empty name, unlike IntelliJ, which copies the
    // project's stored template for the factory.
    RunnerAndConfigurationSettings settings = RunManager.getInstance(project).createConfiguration("", factory);
    Ref<PsiElement> source = new Ref<>(context.getPsiLocation());
    try {
      if (!setupConfigurationFromContext((T) settings.getConfiguration(), context, source)) {
        return null;
      }
    } catch (ClassCastException e) {
      return null;
    }
    return new ConfigurationFromContext(settings, source.get());
  }

  /** A listed configuration of this producer's type that it recognises as made from the context, or null. */
  @SuppressWarnings("unchecked")
  public @Nullable RunnerAndConfigurationSettings findExistingConfiguration(@NotNull ConfigurationContext context) {
    Project project = context.getProject();
    ConfigurationFactory factory = getConfigurationFactory();
    if (project == null || factory == null) {
      return null;
    }
    for (RunnerAndConfigurationSettings settings : RunManager.getInstance(project).getConfigurationSettingsList(factory.getType())) {
      try {
        if (isConfigurationFromContext((T) settings.getConfiguration(), context)) {
          return settings;
        }
      } catch (ClassCastException e) {
        // a configuration of the same type id from another factory
      }
    }
    return null;
  }
}
