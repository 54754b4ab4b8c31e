// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.refactoring.move;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.Nullable;

/** Moves the elements it can move; by default none. */
public abstract class MoveHandlerDelegate {
	public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
		return false;
	}

	public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
		return false;
	}

	public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
	}
}
