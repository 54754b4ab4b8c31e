// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal.action;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import javax.swing.JOptionPane;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.terminal.TerminalToolWindowManager;

/** Renames the selected tab of the Terminal tool window, asking for the name in a Swing dialog. */
public class RenameTerminalSessionAction extends AnAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }
    ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(TerminalToolWindowManager.TOOL_WINDOW_ID);
    Content content = window == null ? null : window.getContentManager().getSelectedContent();
    if (content == null) {
      return;
    }
    String name = JOptionPane.showInputDialog(null, "New session name:", content.getDisplayName());
    if (name != null && !name.trim().isEmpty()) {
      content.setDisplayName(name.trim());
    }
  }
}
