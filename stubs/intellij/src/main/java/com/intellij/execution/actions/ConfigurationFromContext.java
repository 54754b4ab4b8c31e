// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.actions;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A configuration a producer made from a context, with the element it was made from. */
public class ConfigurationFromContext {
  private final RunnerAndConfigurationSettings settings;
  private final PsiElement sourceElement;

  public ConfigurationFromContext(@NotNull RunnerAndConfigurationSettings settings, @Nullable PsiElement sourceElement) {
    this.settings = settings;
    this.sourceElement = sourceElement;
  }

  public @NotNull RunnerAndConfigurationSettings getConfigurationSettings() {
    return settings;
  }

  public @NotNull RunConfiguration getConfiguration() {
    return settings.getConfiguration();
  }

  public @Nullable PsiElement getSourceElement() {
    return sourceElement;
  }

  /** Runs startRunnable; nothing has to be asked before a first run. */
  public void onFirstRun(@NotNull ConfigurationContext context, @NotNull Runnable startRunnable) {
    startRunnable.run();
  }
}
