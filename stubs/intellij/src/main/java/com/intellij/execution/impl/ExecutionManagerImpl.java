// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.execution.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts a run profile state in place: the starter builds the content descriptor, which is shown in
 * the project's {@link RunContentManager}; then its process handler is started, and the
 * {@link ExecutionListener} events (starting, started, terminated, or not started) are published on
 * {@link ExecutionManager#EXECUTION_TOPIC}. Runs whose process has not ended are kept as running.
 */
public class ExecutionManagerImpl extends ExecutionManager {
  private static final Map<Project, ExecutionManagerImpl> INSTANCES = new WeakHashMap<>();

  /** Builds the descriptor for a state; GenericProgramRunner passes its doExecute. */
  public interface Starter {
    @Nullable RunContentDescriptor start(@NotNull RunProfileState state) throws ExecutionException;
  }

  private static final class Running {
    final RunContentDescriptor descriptor;
    final Executor executor;
    final RunnerAndConfigurationSettings settings;

    Running(RunContentDescriptor descriptor, Executor executor, RunnerAndConfigurationSettings settings) {
      this.descriptor = descriptor;
      this.executor = executor;
      this.settings = settings;
    }
  }

  private final Project project;
  private final List<Running> running = Collections.synchronizedList(new ArrayList<>());

  private ExecutionManagerImpl(Project project) {
    this.project = project;
  }

  public static @NotNull ExecutionManagerImpl getInstance(@NotNull Project project) {
    synchronized (INSTANCES) {
      return INSTANCES.computeIfAbsent(project, ExecutionManagerImpl::new);
    }
  }

  public void startRunProfile(@NotNull ExecutionEnvironment env, @NotNull RunProfileState state, @NotNull Starter starter,
      @Nullable ProgramRunner.Callback callback) throws ExecutionException {
    ExecutionListener publisher = project.getMessageBus().syncPublisher(EXECUTION_TOPIC);
    Executor executor = env.getExecutor();
    String executorId = executor.getId();
    RunContentDescriptor descriptor;
    try {
      descriptor = starter.start(state);
    } catch (ExecutionException | RuntimeException e) {
      publisher.processNotStarted(executorId, env);
      throw e;
    }
    if (descriptor == null) {
      publisher.processNotStarted(executorId, env);
      return;
    }
    descriptor.setExecutionId(env.getExecutionId());
    RunContentManager.getInstance(project).showRunContent(executor, descriptor, env.getContentToReuse());
    env.setContentToReuse(descriptor);
    ProcessHandler handler = descriptor.getProcessHandler();
    if (handler != null) {
      Running run = new Running(descriptor, executor, env.getRunnerAndConfigurationSettings());
      running.add(run);
      handler.addProcessListener(new ProcessListener() {
        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          running.remove(run);
          project.getMessageBus().syncPublisher(EXECUTION_TOPIC)
              .processTerminated(executorId, env, handler, event.getExitCode());
        }
      });
      publisher.processStarting(executorId, env, handler);
      handler.startNotify();
      publisher.processStarted(executorId, env, handler);
    }
    if (callback != null) {
      callback.processStarted(descriptor);
    }
  }

  /** Descriptors of runs whose process has not ended and whose settings the condition accepts (settings may be null). */
  public @NotNull List<RunContentDescriptor> getRunningDescriptors(@NotNull Predicate<? super RunnerAndConfigurationSettings> condition) {
    List<RunContentDescriptor> result = new ArrayList<>();
    synchronized (running) {
      for (Running run : running) {
        if (condition.test(run.settings)) {
          result.add(run.descriptor);
        }
      }
    }
    return result;
  }

  public @NotNull Set<Executor> getExecutors(@NotNull RunContentDescriptor descriptor) {
    Set<Executor> result = new LinkedHashSet<>();
    synchronized (running) {
      for (Running run : running) {
        if (run.descriptor == descriptor) {
          result.add(run.executor);
        }
      }
    }
    return result;
  }
}
