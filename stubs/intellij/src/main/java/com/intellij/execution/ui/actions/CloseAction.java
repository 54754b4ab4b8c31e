// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.ui.actions;

import com.intellij.execution.Executor;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/** Closes a run tab: removes its descriptor from the project's {@link RunContentManager}. */
public class CloseAction extends AnAction {
  private final Executor executor;
  private final RunContentDescriptor descriptor;
  private final Project project;

  public CloseAction(Executor executor, RunContentDescriptor descriptor, Project project) {
    this.executor = executor;
    this.descriptor = descriptor;
    this.project = project;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    RunContentManager.getInstance(project).removeRunContent(executor, descriptor);
  }
}
