// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.ui;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

/** Test console: its text goes to a plain {@link ConsoleViewImpl}. */
public class BaseTestsOutputConsoleView implements ConsoleView {
  private final ConsoleViewImpl console;

  /**
   * Unlike the platform's class, which is built from test console properties and a test proxy,
   * this stub takes only a project, and all text goes straight to a plain console.
   */
  public BaseTestsOutputConsoleView(@NotNull Project project) {
    console = new ConsoleViewImpl(project, true);
  }

  public @NotNull ConsoleView getConsole() {
    return console;
  }

  @Override
  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    console.print(text, contentType);
  }

  @Override
  public void clear() {
    console.clear();
  }

  @Override
  public void attachToProcess(@NotNull ProcessHandler processHandler) {
    console.attachToProcess(processHandler);
  }

  @Override
  public void addMessageFilter(@NotNull Filter filter) {
    console.addMessageFilter(filter);
  }

  @Override
  public @NotNull AnAction[] createConsoleActions() {
    return console.createConsoleActions();
  }

  @Override
  public @NotNull JComponent getComponent() {
    return console.getComponent();
  }

  @Override
  public void dispose() {
    console.dispose();
  }
}
