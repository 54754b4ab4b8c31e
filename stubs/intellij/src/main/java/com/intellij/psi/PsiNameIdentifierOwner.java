// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiNameIdentifierOwner extends PsiNamedElement {
	@Nullable
	PsiElement getNameIdentifier();

	default @Nullable PsiElement getIdentifyingElement() {
		return getNameIdentifier();
	}
}
