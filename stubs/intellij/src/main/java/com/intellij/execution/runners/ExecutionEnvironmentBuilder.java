// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Builds an {@link ExecutionEnvironment} for a configuration and an executor, with the runner that can run it. */
public final class ExecutionEnvironmentBuilder {
  private final Executor executor;
  private final RunnerAndConfigurationSettings settings;
  private final ProgramRunner<?> runner;
  private RunContentDescriptor contentToReuse;
  private DataContext dataContext;

  private ExecutionEnvironmentBuilder(Executor executor, RunnerAndConfigurationSettings settings, ProgramRunner<?> runner) {
    this.executor = executor;
    this.settings = settings;
    this.runner = runner;
  }

  /** Throws when no registered runner can run the configuration with the executor. */
  public static @NotNull ExecutionEnvironmentBuilder create(@NotNull Executor executor, @NotNull RunnerAndConfigurationSettings settings)
      throws ExecutionException {
    RunConfiguration configuration = settings.getConfiguration();
    ProgramRunner<?> runner = ProgramRunner.getRunner(executor.getId(), configuration);
    if (runner == null) {
      throw new ExecutionException("No runner for executor '" + executor.getId() + "' and configuration '" + configuration.getName() + "'");
    }
    return new ExecutionEnvironmentBuilder(executor, settings, runner);
  }

  public @NotNull ExecutionEnvironmentBuilder contentToReuse(@Nullable RunContentDescriptor contentToReuse) {
    this.contentToReuse = contentToReuse;
    return this;
  }

  public @NotNull ExecutionEnvironmentBuilder dataContext(@Nullable DataContext dataContext) {
    this.dataContext = dataContext;
    return this;
  }

  /** There are no execution targets other than the local machine, so this changes nothing. */
  public @NotNull ExecutionEnvironmentBuilder activeTarget() {
    return this;
  }

  public @NotNull ExecutionEnvironment build() {
    RunConfiguration configuration = settings.getConfiguration();
    return new ExecutionEnvironment(configuration.getProject(), executor, runner, configuration, settings, contentToReuse, dataContext);
  }
}
