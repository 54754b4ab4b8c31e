// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Gives {@link TextConsoleBuilder}s. */
public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory INSTANCE = new TextConsoleBuilderFactory();

  public static @NotNull TextConsoleBuilderFactory getInstance() {
    return INSTANCE;
  }

  public @NotNull TextConsoleBuilder createBuilder(@NotNull Project project) {
    return new TextConsoleBuilder(project);
  }
}
