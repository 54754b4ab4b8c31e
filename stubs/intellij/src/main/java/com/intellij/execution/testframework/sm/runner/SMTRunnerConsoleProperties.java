// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.testframework.sm.runner;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Plain holder of a test console's settings: configuration, framework name, executor, locator. */
public class SMTRunnerConsoleProperties {
  private final RunConfiguration configuration;
  private final String testFrameworkName;
  private final Executor executor;

  public SMTRunnerConsoleProperties(@NotNull RunConfiguration config, @NotNull String testFrameworkName, @NotNull Executor executor) {
    this.configuration = config;
    this.testFrameworkName = testFrameworkName;
    this.executor = executor;
  }

  public @NotNull RunConfiguration getConfiguration() {
    return configuration;
  }

  public @NotNull Project getProject() {
    return configuration.getProject();
  }

  public @NotNull String getTestFrameworkName() {
    return testFrameworkName;
  }

  public @NotNull Executor getExecutor() {
    return executor;
  }

  public @Nullable SMTestLocator getTestLocator() {
    return null;
  }
}
