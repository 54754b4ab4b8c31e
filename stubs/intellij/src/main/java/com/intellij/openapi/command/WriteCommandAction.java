// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.command;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public final class WriteCommandAction {
	private WriteCommandAction() {
	}

	/** Runs the action as a command, inside a write action, on the calling thread. */
	public static void runWriteCommandAction(Project project, Runnable action) {
		CommandProcessor.getInstance().executeCommand(project,
				() -> ApplicationManager.getApplication().runWriteAction(action), null, null);
	}
}
