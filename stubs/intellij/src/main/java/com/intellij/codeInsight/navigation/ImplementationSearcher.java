// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Definitions are searched with DefinitionsScopedSearch, which finds nothing in the stand-in.
package com.intellij.codeInsight.navigation;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImplementationSearcher {
	public static int getFlags() {
		return TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED
				| TargetElementUtil.LOOKUP_ITEM_ACCEPTED;
	}

	/** The implementations of the element found at the offset (none for a null element). */
	protected @NotNull PsiElement[] searchImplementations(Editor editor, @Nullable PsiElement element, int offset) {
		return element == null ? PsiElement.EMPTY_ARRAY : searchDefinitions(element, editor);
	}

	protected @NotNull PsiElement[] searchDefinitions(@NotNull PsiElement element, Editor editor) {
		return DefinitionsScopedSearch.search(element, getSearchScope(element, editor)).toArray(PsiElement.EMPTY_ARRAY);
	}

	protected @NotNull SearchScope getSearchScope(@NotNull PsiElement element, Editor editor) {
		return GlobalSearchScope.allScope(element.getProject());
	}
}
