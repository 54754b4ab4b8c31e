// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi;

import org.jetbrains.annotations.Nullable;

public interface PsiQualifiedNamedElement extends PsiNamedElement {
	@Nullable
	String getQualifiedName();
}
