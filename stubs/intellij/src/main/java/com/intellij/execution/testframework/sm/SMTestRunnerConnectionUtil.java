// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;
import org.jetbrains.annotations.NotNull;

/**
 * Makes a test console and attaches it to a process: the process's text (service messages included)
 * is printed as is; service messages are not turned into test tree events.
 */
public final class SMTestRunnerConnectionUtil {
  private SMTestRunnerConnectionUtil() {
  }

  public static @NotNull BaseTestsOutputConsoleView createAndAttachConsole(@NotNull String testFrameworkName,
      @NotNull ProcessHandler processHandler, @NotNull SMTRunnerConsoleProperties consoleProperties) {
    SMTRunnerConsoleView console = new SMTRunnerConsoleView(consoleProperties);
    console.getResultsViewer().getTestsRootNode().setHandler(processHandler);
    console.attachToProcess(processHandler);
    return console;
  }
}
