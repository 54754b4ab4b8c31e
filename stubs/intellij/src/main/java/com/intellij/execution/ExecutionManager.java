// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.execution.impl.ExecutionManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

/** Per-project starter of runs; its events go to {@link #EXECUTION_TOPIC}. See {@link ExecutionManagerImpl}. */
public abstract class ExecutionManager {
  public static final Topic<ExecutionListener> EXECUTION_TOPIC = new Topic<>("configuration executed", ExecutionListener.class);

  public static @NotNull ExecutionManager getInstance(@NotNull Project project) {
    return ExecutionManagerImpl.getInstance(project);
  }
}
