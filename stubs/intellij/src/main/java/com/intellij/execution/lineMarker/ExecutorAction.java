// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.lineMarker;

import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.ConfigurationFromContext;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Runs, with one executor, the configuration made from the event's context: an existing matching
 * configuration, or the first one a run configuration producer makes (then added to the RunManager).
 */
public class ExecutorAction extends AnAction {
  private final Executor executor;

  private ExecutorAction(@NotNull Executor executor) {
    this.executor = executor;
  }

  /** One action per executor; the only executor is Run. order is not used. */
  public static @NotNull AnAction[] getActions(int order) {
    return new AnAction[] { new ExecutorAction(DefaultRunExecutor.getRunExecutorInstance()) };
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    ConfigurationContext context = ConfigurationContext.getFromContext(e.getDataContext());
    RunnerAndConfigurationSettings settings = context.findExisting();
    if (settings == null) {
      List<ConfigurationFromContext> made = context.getConfigurationsFromContext();
      if (made == null || made.isEmpty() || context.getProject() == null) {
        return;
      }
      settings = made.get(0).getConfigurationSettings();
      RunManager.getInstance(context.getProject()).addConfiguration(settings);
    }
    ProgramRunnerUtil.executeConfiguration(settings, executor);
  }
}
