// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Opens a new local terminal session in the Terminal tool window. The platform offers a choice of
 * predefined shells; the stand-in has one, the user's shell. (The plug-in loads this class by name.)
 */
public class TerminalNewPredefinedSessionAction extends DumbAwareAction {

  public TerminalNewPredefinedSessionAction() {
    super("New Predefined Session", "Open a new local terminal session", null);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabledAndVisible(e.getProject() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project != null) {
      TerminalToolWindowManager.getInstance(project).createNewSession(new LocalTerminalDirectRunner(project), null, true, true);
    }
  }
}
