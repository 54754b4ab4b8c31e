// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A run of white space in a file's text.
package com.intellij.psi.impl.source.tree;

import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

public class PsiWhiteSpaceImpl extends LeafPsiElement implements PsiWhiteSpace {
	PsiWhiteSpaceImpl(@NotNull PsiFile file, int start, @NotNull String text) {
		super(file, start, text);
	}

	@Override
	public String toString() {
		return "PsiWhiteSpace";
	}
}
