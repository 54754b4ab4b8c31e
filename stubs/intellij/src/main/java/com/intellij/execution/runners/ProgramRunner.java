// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs a profile with an executor; runners are registered on the programRunner extension point. */
public interface ProgramRunner<S extends RunnerSettings> {
  ExtensionPointName<ProgramRunner<? extends RunnerSettings>> PROGRAM_RUNNER_EP = ExtensionPointName.create("com.intellij.programRunner");

  /** Told the descriptor of a run once it has started. */
  interface Callback {
    void processStarted(RunContentDescriptor descriptor);
  }

  @NotNull String getRunnerId();

  boolean canRun(@NotNull String executorId, @NotNull RunProfile profile);

  void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException;

  /** The first registered runner that can run the profile with that executor, or null. */
  static @Nullable ProgramRunner<?> getRunner(@NotNull String executorId, @NotNull RunProfile profile) {
    for (ProgramRunner<?> runner : PROGRAM_RUNNER_EP.getExtensionList()) {
      if (runner.canRun(executorId, profile)) {
        return runner;
      }
    }
    return null;
  }
}
