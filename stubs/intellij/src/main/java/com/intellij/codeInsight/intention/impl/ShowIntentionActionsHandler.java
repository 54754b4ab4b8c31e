// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.intention.impl;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class ShowIntentionActionsHandler {
	private ShowIntentionActionsHandler() {
	}

	/** Whether the action says it is available in the file at the editor's caret (false if it fails). */
	public static boolean availableFor(@NotNull PsiFile file, @NotNull Editor editor, @NotNull IntentionAction action) {
		try {
			return action.isAvailable(file.getProject(), editor, file);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
