// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Something that can be run: it gives the state that starts the run. */
public interface RunProfile {
  @Nullable RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException;

  @NotNull String getName();

  /**
   * In this stub getIcon defaults to null; the platform's RunProfile declares it abstract, so each
   * profile supplies one.
   */
  default @Nullable Icon getIcon() {
    return null;
  }
}
