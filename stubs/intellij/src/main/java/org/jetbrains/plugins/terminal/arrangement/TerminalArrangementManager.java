// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package org.jetbrains.plugins.terminal.arrangement;

import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.WeakHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A project's terminal tab arrangement, kept in memory only (nothing is restored at start). */
public class TerminalArrangementManager {
  private static final Map<Project, TerminalArrangementManager> INSTANCES = new WeakHashMap<>();

  private final TerminalArrangementState state = new TerminalArrangementState();

  public static @NotNull TerminalArrangementManager getInstance(@NotNull Project project) {
    synchronized (INSTANCES) {
      return INSTANCES.computeIfAbsent(project, p -> new TerminalArrangementManager());
    }
  }

  public @Nullable TerminalArrangementState getArrangementState() {
    return state;
  }
}
