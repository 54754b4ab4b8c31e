// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.actionSystem.AnAction;
import org.jetbrains.annotations.NotNull;

/** A console: text printed to it, optionally the output of an attached process. */
public interface ConsoleView extends ExecutionConsole {
  void print(@NotNull String text, @NotNull ConsoleViewContentType contentType);

  void clear();

  void attachToProcess(@NotNull ProcessHandler processHandler);

  void addMessageFilter(@NotNull Filter filter);

  @NotNull AnAction[] createConsoleActions();
}
