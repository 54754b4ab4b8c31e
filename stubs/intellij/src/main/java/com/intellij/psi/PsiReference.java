// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Nothing in the stand-in creates references (no resolving); plug-in code may still implement this.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiReference {
	@NotNull
	PsiElement getElement();

	@Nullable
	PsiElement resolve();
}
