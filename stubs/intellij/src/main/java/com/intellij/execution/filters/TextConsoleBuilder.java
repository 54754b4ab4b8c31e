// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Makes a plain text console ({@link ConsoleViewImpl}) for a project. */
public class TextConsoleBuilder {
  private final Project project;
  private boolean viewer;

  TextConsoleBuilder(@NotNull Project project) {
    this.project = project;
  }

  /** A viewer console takes no typed input. */
  public void setViewer(boolean isViewer) {
    viewer = isViewer;
  }

  public @NotNull ConsoleView getConsole() {
    return new ConsoleViewImpl(project, viewer);
  }
}
