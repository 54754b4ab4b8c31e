// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner;

import org.jetbrains.annotations.NotNull;

/** {@link SMTRunnerEventsListener} whose methods do nothing. */
public class SMTRunnerEventsAdapter implements SMTRunnerEventsListener {
  @Override
  public void onSuiteStarted(@NotNull SMTestProxy suite) {
  }

  @Override
  public void onSuiteFinished(@NotNull SMTestProxy suite) {
  }

  @Override
  public void onTestStarted(@NotNull SMTestProxy test) {
  }

  @Override
  public void onTestFinished(@NotNull SMTestProxy test) {
  }

  @Override
  public void onSuiteTreeNodeAdded(SMTestProxy testProxy) {
  }

  @Override
  public void onSuiteTreeStarted(SMTestProxy suite) {
  }
}
