// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.openapi.actionSystem.AnAction;

/** What a started run profile state hands back: its console, its process and extra actions. */
public interface ExecutionResult {
  ExecutionConsole getExecutionConsole();

  AnAction[] getActions();

  ProcessHandler getProcessHandler();
}
