// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** What following a console link does. */
public interface HyperlinkInfo {
  void navigate(@NotNull Project project);
}
