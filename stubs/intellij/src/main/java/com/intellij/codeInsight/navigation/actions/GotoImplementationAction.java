// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.BaseCodeInsightAction;
import com.intellij.codeInsight.navigation.GotoImplementationHandler;

import org.jetbrains.annotations.NotNull;

public class GotoImplementationAction extends BaseCodeInsightAction {
	@Override
	protected @NotNull CodeInsightActionHandler getHandler() {
		return new GotoImplementationHandler();
	}
}
