// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A project's run tabs, kept as a plain list of (executor, descriptor). Showing a descriptor adds it
 * (replacing the one to reuse, unless that one prohibits reuse); removing drops it.
 */
public class RunContentManager {
  /**
   * Managers live in a static map keyed weakly by project, rather than as project services as in
   * the platform.
   */
  private static final Map<Project, RunContentManager> INSTANCES = new WeakHashMap<>();

  private static final class Tab {
    final Executor executor;
    final RunContentDescriptor descriptor;

    Tab(Executor executor, RunContentDescriptor descriptor) {
      this.executor = executor;
      this.descriptor = descriptor;
    }
  }

  private final List<Tab> tabs = new ArrayList<>();

  private RunContentManager() {
  }

  public static @NotNull RunContentManager getInstance(@NotNull Project project) {
    synchronized (INSTANCES) {
      return INSTANCES.computeIfAbsent(project, p -> new RunContentManager());
    }
  }

  public void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    showRunContent(executor, descriptor, null);
  }

  /**
   * Unlike the platform, this stub only records the descriptor in its list: no tool window tab is
   * opened, selected or displayed.
   */
  public void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor,
      @Nullable RunContentDescriptor contentToReuse) {
    synchronized (tabs) {
      if (contentToReuse != null && contentToReuse != descriptor && !contentToReuse.isContentReuseProhibited()) {
        tabs.removeIf(tab -> tab.descriptor == contentToReuse);
      }
      tabs.removeIf(tab -> tab.descriptor == descriptor);
      tabs.add(new Tab(executor, descriptor));
    }
  }

  public boolean removeRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    synchronized (tabs) {
      return tabs.removeIf(tab -> tab.executor == executor && tab.descriptor == descriptor);
    }
  }

  public @Nullable RunContentDescriptor findContentDescriptor(Executor executor, ProcessHandler handler) {
    synchronized (tabs) {
      for (Tab tab : tabs) {
        if ((executor == null || tab.executor == executor) && tab.descriptor.getProcessHandler() == handler) {
          return tab.descriptor;
        }
      }
    }
    return null;
  }

  public @NotNull List<RunContentDescriptor> getAllDescriptors() {
    List<RunContentDescriptor> result = new ArrayList<>();
    synchronized (tabs) {
      for (Tab tab : tabs) {
        result.add(tab.descriptor);
      }
    }
    return result;
  }
}
