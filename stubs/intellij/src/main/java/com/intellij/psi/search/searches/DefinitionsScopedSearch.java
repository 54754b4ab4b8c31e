// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Definitions are not known in the stand-in: every search finds nothing.
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class DefinitionsScopedSearch {
	private DefinitionsScopedSearch() {
	}

	public static @NotNull Query<PsiElement> search(@NotNull PsiElement definition, @NotNull SearchScope scope) {
		return Collections::emptyList;
	}
}
