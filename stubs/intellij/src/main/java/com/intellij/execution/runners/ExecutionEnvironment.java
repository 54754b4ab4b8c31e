// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import java.util.concurrent.atomic.AtomicLong;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Everything one run needs: project, executor, runner, profile (and its settings), and a numeric execution id. */
public class ExecutionEnvironment {
  private static final AtomicLong NEXT_ID = new AtomicLong();

  private final Project project;
  private final Executor executor;
  private final ProgramRunner<?> runner;
  private final RunProfile runProfile;
  private final RunnerAndConfigurationSettings settings;
  private final DataContext dataContext;
  private RunContentDescriptor contentToReuse;
  private long executionId;

  ExecutionEnvironment(@NotNull Project project, @NotNull Executor executor, @NotNull ProgramRunner<?> runner,
      @NotNull RunProfile runProfile, @Nullable RunnerAndConfigurationSettings settings,
      @Nullable RunContentDescriptor contentToReuse, @Nullable DataContext dataContext) {
    this.project = project;
    this.executor = executor;
    this.runner = runner;
    this.runProfile = runProfile;
    this.settings = settings;
    this.contentToReuse = contentToReuse;
    this.dataContext = dataContext;
  }

  public @NotNull Project getProject() {
    return project;
  }

  public @NotNull Executor getExecutor() {
    return executor;
  }

  public @NotNull ProgramRunner<?> getRunner() {
    return runner;
  }

  public @NotNull RunProfile getRunProfile() {
    return runProfile;
  }

  public @Nullable RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return settings;
  }

  public @Nullable DataContext getDataContext() {
    return dataContext;
  }

  public @Nullable RunContentDescriptor getContentToReuse() {
    return contentToReuse;
  }

  public void setContentToReuse(@Nullable RunContentDescriptor contentToReuse) {
    this.contentToReuse = contentToReuse;
  }

  /** The run's id; one is assigned on first use. */
  public synchronized long getExecutionId() {
    return executionId != 0 ? executionId : assignNewExecutionId();
  }

  public synchronized long assignNewExecutionId() {
    executionId = NEXT_ID.incrementAndGet();
    return executionId;
  }

  public @Nullable RunProfileState getState() throws ExecutionException {
    return runProfile.getState(executor, this);
  }
}
