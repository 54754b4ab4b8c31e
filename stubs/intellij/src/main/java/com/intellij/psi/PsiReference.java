// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// References come from the text engine: PsiFile.findReferenceAt and the parents of words (LeafPsiElement).
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiReference {
	@NotNull
	PsiElement getElement();

	@Nullable
	PsiElement resolve();
}
