// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Named here because the plug-in looks the class up by name; nothing in the stand-in creates class elements.
package com.intellij.psi;

public interface PsiClass extends PsiNameIdentifierOwner, PsiQualifiedNamedElement, NavigatablePsiElement {
	boolean isInterface();

	boolean isEnum();
}
