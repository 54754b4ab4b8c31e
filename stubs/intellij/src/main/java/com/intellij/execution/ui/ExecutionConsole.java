// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.ui;

import com.intellij.openapi.Disposable;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

/** The view of a run, shown in its run tab. */
public interface ExecutionConsole extends Disposable {
  @NotNull JComponent getComponent();

  default JComponent getPreferredFocusableComponent() {
    return getComponent();
  }
}
