// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/** Finds the places a test location URL ("protocol://path") points to. */
public interface SMTestLocator {
  @NotNull List<Location> getLocation(@NotNull String protocol, @NotNull String path, @NotNull Project project,
      @NotNull GlobalSearchScope scope);
}
