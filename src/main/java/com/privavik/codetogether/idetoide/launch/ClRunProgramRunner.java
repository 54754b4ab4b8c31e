/*
 * Runs a ClRunConfiguration on behalf of a shared session, and only for the default Run executor.
 * If the state already has an execution id, execute shows it at once on the UI thread. Otherwise
 * it checks the host's run permission, asks the session's run manager to launch the configuration,
 * stores the returned execution id in the state, and then shows it. The superclass then calls
 * doExecute, which executes the state and passes the result to showRunContent to open a run tab.
 */
package com.privavik.codetogether.idetoide.launch;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClRunProgramRunner extends GenericProgramRunner<RunnerSettings> {

	private static final String ID = "com.privavik.codetogether.SessionProgramRunner"; //$NON-NLS-1$

	@NotNull
	@Override
	public String getRunnerId() {
		return ID;
	}

	@Override
	public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
		return profile instanceof ClRunConfiguration && executorId.equals(DefaultRunExecutor.EXECUTOR_ID);
	}

	@Override
	protected void execute(@NotNull ExecutionEnvironment environment, @Nullable ProgramRunner.Callback callback,
			@NotNull RunProfileState state) {
		// Nothing happens when the project has no session, or when the state is not a
		// ClRunExecutionState.
		ClSession clSession = ClSessionManager.getInstance().getFor(environment.getProject()).orElse(null);
		if (clSession != null && state instanceof ClRunExecutionState) {
			String executionId = ((ClRunExecutionState) state).getExecutionId();
			// An id that is already set means the launch exists, so it is only displayed and not
			// started again.
			if (executionId != null) {
				UIUtils.runInUIAsync(() -> {
					try {
						super.execute(environment, callback, state);
					} catch (Exception e) {
						CodeTogetherCore.log(e);
					}
				});
			} else {
				// Permissions come from the current client connection and are checked on each run
				// request.
				boolean canRun = clSession.clientService.getConnection().getPermissions().canRun();
				if (!canRun) {
					String msg = "You are not authorized by the host to trigger remote invocations of launches."; //$NON-NLS-1$
					CodeTogetherNotifier.showWarning(msg, environment.getProject(), true);
				} else {
					String configId = ((ClRunExecutionState) state).getConfigId();
					// A null config id leaves nothing to launch, so the request is dropped without
					// a message.
					if (configId != null) {
						// The launch finishes asynchronously. A null id leaves nothing to show, so
						// the UI work is scheduled only for a non-null id.
						clSession.runManager.runLaunch(configId).thenAccept(newExecutionId -> {
							if (newExecutionId != null) {
								UIUtils.runInUIAsync(() -> {
									try {
										((ClRunExecutionState) state).setExecutionId(newExecutionId);
										// The id is stored before execution, so the state that
										// runs carries the launch it belongs to.
										super.execute(environment, callback, state);
									} catch (Exception e) {
										CodeTogetherCore.log(e);
									}
								});
							}
						});
					}
				}
			}
		}
	}

	@Override
	@Nullable
	protected RunContentDescriptor doExecute(@NotNull RunProfileState state, @NotNull ExecutionEnvironment environment) {
		try {
			// Failures are logged and yield a null descriptor, so no run tab opens.
			return showRunContent(state.execute(environment.getExecutor(), this), environment);
		} catch (ExecutionException e) {
			CodeTogetherCore.log(e);
			return null;
		}
	}

	protected RunContentDescriptor showRunContent(@Nullable ExecutionResult executionResult,
			@NotNull final ExecutionEnvironment environment) {
		if (executionResult != null) {
			// Reuses the content descriptor from the environment when there is one.
			return new RunContentBuilder(executionResult, environment).showRunContent(environment.getContentToReuse());
		}
		return null;
	}

}
