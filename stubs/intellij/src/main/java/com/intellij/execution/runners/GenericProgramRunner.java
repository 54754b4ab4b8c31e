// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.execution.ui.RunContentDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Program runner that asks the environment for its state and starts it through the project's ExecutionManager. */
public abstract class GenericProgramRunner<S extends RunnerSettings> implements ProgramRunner<S> {
  @Override
  public void execute(@NotNull ExecutionEnvironment environment) throws ExecutionException {
    RunProfileState state = environment.getState();
    if (state != null) {
      execute(environment, null, state);
    }
  }

  protected void execute(@NotNull ExecutionEnvironment environment, @Nullable Callback callback, @NotNull RunProfileState state)
      throws ExecutionException {
    ExecutionManagerImpl.getInstance(environment.getProject())
        .startRunProfile(environment, state, s -> doExecute(s, environment), callback);
  }

  protected abstract @Nullable RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment)
      throws ExecutionException;
}
