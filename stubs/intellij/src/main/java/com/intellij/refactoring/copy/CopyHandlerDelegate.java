// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.refactoring.copy;

import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

/** Copies the elements it can copy. */
public interface CopyHandlerDelegate {
	boolean canCopy(PsiElement[] elements);

	void doCopy(PsiElement[] elements, PsiDirectory defaultTargetDirectory);

	void doClone(PsiElement element);
}
