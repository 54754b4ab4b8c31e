// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Definitions are found by scanning the text: the classes of the definition's file declared as `class Y extends/implements
// ... X` for a declared name X (see PsiFileImpl.declarations).
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class DefinitionsScopedSearch {
	private DefinitionsScopedSearch() {
	}

	public static @NotNull Query<PsiElement> search(@NotNull PsiElement definition, @NotNull SearchScope scope) {
		if (!(definition instanceof PsiFileImpl.Declaration)) {
			return Collections::emptyList;
		}
		// The scope is ignored, and only the definition's own file is searched.
		PsiFileImpl file = (PsiFileImpl) definition.getContainingFile();
		Matcher m = Pattern.compile("\\bclass\\s+([\\w$]+)[^{;]*\\b(?:extends|implements)\\b[^{;]*\\b"
				+ Pattern.quote(definition.getText()) + "\\b").matcher(file.getText());
		List<PsiElement> found = new ArrayList<>();
		while (m.find()) {
			file.declarations().stream().filter(d -> d.getTextOffset() == m.start(1)).forEach(found::add);
		}
		return () -> found;
	}
}
