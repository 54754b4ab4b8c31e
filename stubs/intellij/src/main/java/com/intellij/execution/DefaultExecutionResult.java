// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;

/** Plain {@link ExecutionResult} holder. */
public class DefaultExecutionResult implements ExecutionResult {
  private final ExecutionConsole console;
  private final ProcessHandler processHandler;
  private final AnAction[] actions;

  public DefaultExecutionResult(ProcessHandler processHandler) {
    this(null, processHandler, new AnAction[0]);
  }

  public DefaultExecutionResult(ExecutionConsole console, ProcessHandler processHandler, AnAction... actions) {
    this.console = console;
    this.processHandler = processHandler;
    this.actions = actions == null ? new AnAction[0] : actions;
  }

  @Override
  public ExecutionConsole getExecutionConsole() {
    return console;
  }

  @Override
  public AnAction[] getActions() {
    return actions;
  }

  @Override
  public ProcessHandler getProcessHandler() {
    return processHandler;
  }
}
