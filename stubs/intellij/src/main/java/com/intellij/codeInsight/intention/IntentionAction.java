// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A quick fix or intention offered at a place in a file. */
public interface IntentionAction {
	@NotNull
	String getText();

	@NotNull
	String getFamilyName();

	boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file);

	void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file);

	boolean startInWriteAction();
}
