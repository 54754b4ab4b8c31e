/*
 * Runs work as a platform background task whose body holds a read lock, with callbacks for
 * completion and cancellation.
 */
package com.privavik.codetogether.util;

import com.privavik.codetogether.CodeTogetherCore;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class TaskUtils {

	public static void runBackgroundReadTask(String title, Runnable runnable,
	                                         Project project) {
		// Passes no-op callbacks, so only the body runs.
		runBackgroundReadTask(title, runnable, () -> {}, () -> {}, project);
	}

	public static void runBackgroundReadTask(String title, Runnable runnable,
											Runnable onCancel, Runnable onFinished, Project project) {
		ProgressManager.getInstance().run(new Task.Backgroundable(project, title) {
                    public void run(@NotNull ProgressIndicator indicator) {
                        try {
                            // Exceptions from the body are logged and swallowed, so the caller
                            // never sees them and the task still ends normally.
                            ReadAction.run(() -> runnable.run());
                        } catch (Exception e) {
                            CodeTogetherCore.log(e);
                        }
                    }

                    // The platform calls onFinished after the task ends, whether it completed or
                    // was cancelled.
                    @Override
                    public void onFinished() {
                        onFinished.run();
                    }

                    @Override
                    public void onCancel() {
                        onCancel.run();
                    }
                }
        );
	}
}
