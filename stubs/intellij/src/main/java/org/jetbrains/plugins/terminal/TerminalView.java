// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal;

import com.intellij.openapi.project.Project;
import com.intellij.terminal.JBTerminalWidget;
import java.util.Map;
import java.util.WeakHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Older entry to a project's terminals; its containers are those of {@link TerminalToolWindowManager}. */
public class TerminalView {
  private static final Map<Project, TerminalView> INSTANCES = new WeakHashMap<>();

  private final Project project;

  private TerminalView(Project project) {
    this.project = project;
  }

  public static @NotNull TerminalView getInstance(@NotNull Project project) {
    synchronized (INSTANCES) {
      return INSTANCES.computeIfAbsent(project, TerminalView::new);
    }
  }

  public @Nullable TerminalContainer getContainer(@NotNull JBTerminalWidget widget) {
    return TerminalToolWindowManager.getInstance(project).getContainer(widget);
  }
}
