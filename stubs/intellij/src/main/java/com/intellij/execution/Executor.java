// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

/** A way of running a configuration (Run, Debug, ...), known by its id. */
public abstract class Executor {
  public abstract @NotNull String getId();

  /**
   * Returns the id in this stub, unlike IntelliJ, where each executor declares its own action
   * name.
   */
  public @NotNull String getActionName() {
    return getId();
  }

  @Override
  public String toString() {
    return getId();
  }
}
