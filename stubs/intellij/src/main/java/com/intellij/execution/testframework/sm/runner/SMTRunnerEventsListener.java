// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

/** Test tree events, published on {@link #TEST_STATUS} of the project's message bus. */
public interface SMTRunnerEventsListener {
  Topic<SMTRunnerEventsListener> TEST_STATUS = new Topic<>("test status", SMTRunnerEventsListener.class);

  void onSuiteStarted(@NotNull SMTestProxy suite);

  void onSuiteFinished(@NotNull SMTestProxy suite);

  void onTestStarted(@NotNull SMTestProxy test);

  void onTestFinished(@NotNull SMTestProxy test);

  void onSuiteTreeNodeAdded(SMTestProxy testProxy);

  void onSuiteTreeStarted(SMTestProxy suite);
}
