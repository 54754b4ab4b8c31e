// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.build;

import com.intellij.execution.ui.ExecutionConsole;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

/** View of a build run, wrapping the console that shows its output (reached by reflection as getConsoleView). */
public class BuildView implements ExecutionConsole {
  private final ExecutionConsole consoleView;

  public BuildView(@NotNull ExecutionConsole consoleView) {
    this.consoleView = consoleView;
  }

  private ExecutionConsole getConsoleView() {
    return consoleView;
  }

  @Override
  public @NotNull JComponent getComponent() {
    return consoleView.getComponent();
  }

  @Override
  public void dispose() {
    consoleView.dispose();
  }
}
