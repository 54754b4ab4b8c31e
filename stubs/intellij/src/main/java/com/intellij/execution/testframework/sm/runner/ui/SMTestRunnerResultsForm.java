// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;

/** Plain holder of a test run's root proxy and of the listeners of its view; it fires no events unless fed. */
public class SMTestRunnerResultsForm implements TestResultsViewer {
  private final SMTestProxy.SMRootTestProxy root;
  private final List<EventsListener> listeners = new CopyOnWriteArrayList<>();

  public SMTestRunnerResultsForm(@NotNull SMTestProxy.SMRootTestProxy root) {
    this.root = root;
  }

  public @NotNull SMTestProxy.SMRootTestProxy getTestsRootNode() {
    return root;
  }

  @Override
  public void addEventsListener(@NotNull EventsListener listener) {
    listeners.add(listener);
  }

  public @NotNull List<EventsListener> getEventsListeners() {
    return listeners;
  }
}
