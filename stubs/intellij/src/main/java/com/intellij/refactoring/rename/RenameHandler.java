// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Takes over renaming for the elements it is available for. */
public interface RenameHandler {
	boolean isAvailableOnDataContext(@NotNull DataContext dataContext);

	default boolean isRenaming(@NotNull DataContext dataContext) {
		return isAvailableOnDataContext(dataContext);
	}

	void invoke(@NotNull Project project, @Nullable Editor editor, @Nullable PsiFile file, @Nullable DataContext dataContext);

	void invoke(@NotNull Project project, @NotNull PsiElement[] elements, @Nullable DataContext dataContext);
}
