// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import org.jetbrains.annotations.NotNull;

/** Fills the "Terminal" tool window (id {@link TerminalToolWindowManager#TOOL_WINDOW_ID}) with a local shell session. */
public class TerminalToolWindowFactory implements ToolWindowFactory {
  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    TerminalToolWindowManager.getInstance(project).createNewSession(new LocalTerminalDirectRunner(project), null, false, false);
  }

  /** The Terminal tool window starts hidden. */
  @Override
  public boolean isDoNotActivateOnStart() {
    return true;
  }
}
