// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner.ui;

import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.ui.BaseTestsOutputConsoleView;
import org.jetbrains.annotations.NotNull;

/** Test console with its results form; the tree holds only what it is fed. */
public class SMTRunnerConsoleView extends BaseTestsOutputConsoleView {
  private final SMTRunnerConsoleProperties properties;
  private final SMTestRunnerResultsForm resultsViewer;

  public SMTRunnerConsoleView(@NotNull SMTRunnerConsoleProperties properties) {
    super(properties.getProject());
    this.properties = properties;
    SMTestProxy.SMRootTestProxy root = new SMTestProxy.SMRootTestProxy();
    root.setLocator(properties.getTestLocator());
    // The platform makes the form only in initUI; here it exists at once.
    this.resultsViewer = new SMTestRunnerResultsForm(root);
  }

  public @NotNull SMTRunnerConsoleProperties getProperties() {
    return properties;
  }

  public SMTestRunnerResultsForm getResultsViewer() {
    return resultsViewer;
  }
}
