// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution;

import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jetbrains.annotations.NotNull;

/** Runs a configuration with its program runner; failures are logged, not thrown. */
public final class ProgramRunnerUtil {
  private static final Logger LOG = Logger.getLogger(ProgramRunnerUtil.class.getName());

  private ProgramRunnerUtil() {
  }

  public static void executeConfiguration(@NotNull RunnerAndConfigurationSettings settings, @NotNull Executor executor) {
    try {
      executeConfiguration(ExecutionEnvironmentBuilder.create(executor, settings).build(), false, true);
    } catch (ExecutionException e) {
      LOG.log(Level.WARNING, "Cannot run " + settings.getName(), e);
    }
  }

  /** showSettings is not used: there is no settings dialog before a run. */
  public static void executeConfiguration(@NotNull ExecutionEnvironment environment, boolean showSettings, boolean assignNewId) {
    if (assignNewId) {
      environment.assignNewExecutionId();
    }
    try {
      environment.getRunner().execute(environment);
    } catch (ExecutionException e) {
      LOG.log(Level.WARNING, "Cannot run " + environment.getRunProfile().getName(), e);
    }
  }
}
