// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Commands run in place on the calling thread; there is no undo history.
package com.intellij.openapi.command;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;

public class CommandProcessor {
	private static final CommandProcessor INSTANCE = new CommandProcessor();

	protected CommandProcessor() {
	}

	public static CommandProcessor getInstance() {
		return INSTANCE;
	}

	/**
	 * name and groupId are ignored; the platform uses them to label and merge undo steps.
	 */
	public void executeCommand(Project project, Runnable command, String name, Object groupId) {
		command.run();
	}

	public void executeCommand(Project project, Runnable command, String name, Object groupId, Document document) {
		command.run();
	}
}
