// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/** What an editor code-insight action does. */
public interface CodeInsightActionHandler {
	void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file);

	default boolean startInWriteAction() {
		return true;
	}
}
