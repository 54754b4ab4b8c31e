// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import java.util.EventListener;
import org.jetbrains.annotations.NotNull;

/** Run life-cycle events published on {@link ExecutionManager#EXECUTION_TOPIC} of the project's message bus. */
public interface ExecutionListener extends EventListener {
  default void processStarting(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
  }

  default void processNotStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env) {
  }

  default void processStarted(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler) {
  }

  default void processTerminated(@NotNull String executorId, @NotNull ExecutionEnvironment env, @NotNull ProcessHandler handler, int exitCode) {
  }
}
