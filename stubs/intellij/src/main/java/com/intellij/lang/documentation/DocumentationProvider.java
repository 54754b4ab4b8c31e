// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// No documentation is known here: every answer is null.
package com.intellij.lang.documentation;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public interface DocumentationProvider {
	default @Nullable String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
		return null;
	}
}
