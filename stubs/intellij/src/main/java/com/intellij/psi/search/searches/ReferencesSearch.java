// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// References are not resolved in the stand-in: every search finds nothing.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class ReferencesSearch {
	private ReferencesSearch() {
	}

	public static @NotNull Query<PsiReference> search(@NotNull PsiElement element) {
		return Collections::emptyList;
	}
}
