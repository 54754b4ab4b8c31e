// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtilBase {
	private PsiUtilBase() {
	}

	public static @Nullable PsiFile getPsiFileInEditor(@NotNull Editor editor, @NotNull Project project) {
		return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
	}
}
