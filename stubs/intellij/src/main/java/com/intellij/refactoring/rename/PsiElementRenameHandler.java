// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiElementRenameHandler {
	private PsiElementRenameHandler() {
	}

	/** The element the data context is about. */
	public static @Nullable PsiElement getElement(@NotNull DataContext dataContext) {
		return CommonDataKeys.PSI_ELEMENT.getData(dataContext);
	}
}
