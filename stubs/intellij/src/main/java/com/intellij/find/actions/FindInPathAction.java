// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The stand-in has no find-in-path dialog: the action is offered in projects but shows nothing.
package com.intellij.find.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public class FindInPathAction extends AnAction {
	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		// no dialog in the stand-in
	}

	@Override
	public void update(@NotNull AnActionEvent e) {
		e.getPresentation().setEnabled(e.getProject() != null);
	}
}
