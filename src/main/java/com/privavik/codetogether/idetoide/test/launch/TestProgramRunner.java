/*
 * Runs remote test configurations from the default Run action of the IDE. execute first makes sure
 * a remote execution id exists, asking the session's test manager to start one when needed and
 * when the connection is allowed to run tests. It then hands over to the platform's execute on the
 * UI thread. The platform calls back into doExecute, which runs the state and shows its output in
 * a run content tab.
 */
package com.privavik.codetogether.idetoide.test.launch;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.idetoide.test.TestExecutionState;
import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.runners.RunContentBuilder;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.notification.Notification;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestProgramRunner extends GenericProgramRunner<RunnerSettings> {

  private static final String ID = "com.privavik.codetogether.TestProgramRunner";

  @NotNull
    @Override
    public String getRunnerId() {
        return ID;
    }

  /**
   * Accepts only this plugin's test configurations and only the plain Run executor, so Debug and
   * other executors are not offered.
   */
  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
      return profile instanceof TestRunConfiguration && executorId.equals(DefaultRunExecutor.EXECUTOR_ID);
  }

  @Override
  protected void execute(@NotNull ExecutionEnvironment environment, @Nullable ProgramRunner.Callback callback, @NotNull RunProfileState state) {
    ClSession clSession = ClSessionManager.getInstance().getFor(environment.getProject()).orElse(null);
    // Without a session for the project, or with another kind of state, nothing happens and the
    // callback is not invoked.
    if (clSession != null && state instanceof TestExecutionState) {
      TestExecutionState cState = (TestExecutionState) state;
      String[] testIds = Arrays.stream(cState.getTests())
          .map(test -> test.id).toArray(String[]::new);
      // A state that already has an execution id skips the permission check and the launch
      // request.
      if (cState.getExecutionId() != null) {
        UIUtils.runInUIAsync(() -> {
          try {
            super.execute(environment, callback, state);
          } catch (Exception e) {
            CodeTogetherCore.log(e);
          }
        });
      } else if (!clSession.clientService.getConnection().getPermissions().canRun()) {
        String message = "You are not authorized by the host to trigger remote invocations of tests.";
        CodeTogetherNotifier.showWarning(message, environment.getProject(), true);
      } else {
        // Launches the tests on the host; the future yields the new execution id or null, and the
        // platform call is posted to the UI thread from its handler.
        clSession.testManager.runLaunch(testIds)
            .thenAccept(executionId -> {
              if (executionId != null) {
                UIUtils.runInUIAsync(() -> {
                  try {
                    // The id is stored on the state before the platform call runs it.
                    cState.setExecutionId(executionId);
                    super.execute(environment, callback, state);
                  } catch (Exception e) {
                    CodeTogetherCore.log(e);
                  }
                });
              } else {
                // A null id is reported as a refused second concurrent run, and the warning closes
                // itself after 5000 ms.
                Notification popup = CodeTogetherNotifier.showWarning("Cannot run more than one tests execution.", environment.getProject());
                CodeTogetherNotifier.autoCloseAfter(popup, 5000);
              }
            });
      }
    }
  }

  @Nullable
  @Override
  protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) {
    try {
      // Failures of the state are logged and yield a null descriptor, so no run tab is opened.
      ExecutionResult executionResult = state.execute(environment.getExecutor(), this);
      return showRunContent(executionResult, environment);
    } catch (ExecutionException e) {
      CodeTogetherCore.log(e);
      return null;
    }
  }

  protected RunContentDescriptor showRunContent(@Nullable ExecutionResult executionResult,@NotNull ExecutionEnvironment environment) {
    if(executionResult != null){
      RunContentBuilder contentBuilder = new RunContentBuilder(executionResult, environment);
      return contentBuilder.showRunContent(environment.getContentToReuse());
    }
    return null;
  }
}
