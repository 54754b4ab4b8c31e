// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Formatting is not rebuilt: the action is offered for editors but changes nothing.
package com.intellij.codeInsight.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;

import org.jetbrains.annotations.NotNull;

public class ReformatCodeAction extends AnAction {
	@Override
	public void actionPerformed(@NotNull AnActionEvent e) {
		// no formatter in the stand-in
	}

	@Override
	public void update(@NotNull AnActionEvent e) {
		e.getPresentation().setEnabled(e.getData(CommonDataKeys.EDITOR) != null);
	}
}
