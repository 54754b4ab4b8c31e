// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.executors;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

/** The "Run" executor. */
public class DefaultRunExecutor extends Executor {
  public static final String EXECUTOR_ID = "Run";
  private static final DefaultRunExecutor INSTANCE = new DefaultRunExecutor();

  public static @NotNull Executor getRunExecutorInstance() {
    return INSTANCE;
  }

  @Override
  public @NotNull String getId() {
    return EXECUTOR_ID;
  }
}
