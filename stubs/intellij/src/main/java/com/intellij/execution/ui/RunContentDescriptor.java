// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.ui;

import com.intellij.execution.process.ProcessHandler;
import javax.swing.JComponent;
import org.jetbrains.annotations.Nullable;

/** Plain holder of what a run tab shows: console, process, component, name, and the run's execution id. */
public class RunContentDescriptor {
  private final ExecutionConsole executionConsole;
  private final ProcessHandler processHandler;
  private final JComponent component;
  private final String displayName;
  private long executionId;

  public RunContentDescriptor(@Nullable ExecutionConsole executionConsole, @Nullable ProcessHandler processHandler,
      JComponent component, String displayName) {
    this.executionConsole = executionConsole;
    this.processHandler = processHandler;
    this.component = component;
    this.displayName = displayName;
  }

  public @Nullable ExecutionConsole getExecutionConsole() {
    return executionConsole;
  }

  public @Nullable ProcessHandler getProcessHandler() {
    return processHandler;
  }

  public JComponent getComponent() {
    return component;
  }

  public String getDisplayName() {
    return displayName;
  }

  public long getExecutionId() {
    return executionId;
  }

  public void setExecutionId(long executionId) {
    this.executionId = executionId;
  }

  /** Whether a later run must open its own tab instead of reusing this one. */
  public boolean isContentReuseProhibited() {
    // Fixed false here; in the platform a descriptor can be marked as not reusable.
    return false;
  }
}
