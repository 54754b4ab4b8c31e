// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.TestFrameworkRunningModel;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows a test tree and tells listeners about it. */
public interface TestResultsViewer {
  void addEventsListener(@NotNull EventsListener listener);

  /** Events of a test results view; all do nothing by default. */
  interface EventsListener {
    default void onTestingStarted(@NotNull TestResultsViewer sender) {
    }

    default void onTestingFinished(@NotNull TestResultsViewer sender) {
    }

    default void onTestNodeAdded(@NotNull TestResultsViewer sender, @NotNull SMTestProxy test) {
    }

    default void onSelected(@Nullable SMTestProxy selectedTestProxy, @NotNull TestResultsViewer viewer,
        @NotNull TestFrameworkRunningModel model) {
    }
  }
}
