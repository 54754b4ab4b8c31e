// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The references to an element are the words of its file referring to it (their parent, see LeafPsiElement).
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReferencesSearch {
	private ReferencesSearch() {
	}

	public static @NotNull Query<PsiReference> search(@NotNull PsiElement element) {
		return () -> {
			// Searches only the element's file; the platform searches the project.
			PsiFile file = element.getContainingFile();
			List<PsiReference> found = new ArrayList<>();
			for (PsiElement word : file == null || file == element ? PsiElement.EMPTY_ARRAY : file.getChildren()) {
				if (word.getParent() instanceof PsiReference
						&& ((PsiReference) word.getParent()).resolve().getTextOffset() == element.getTextOffset()) {
					found.add((PsiReference) word.getParent());
				}
			}
			return found;
		};
	}
}
