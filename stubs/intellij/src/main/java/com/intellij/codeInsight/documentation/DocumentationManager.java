// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Documentation is not rebuilt: the one provider answers from the text, with the line that declares the word (see
// PsiFileImpl.declarations), or with nothing.
package com.intellij.codeInsight.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentationManager {
	private static final DocumentationProvider TEXT = new DocumentationProvider() {
		@Override
		public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
			if (originalElement == null || !(originalElement.getContainingFile() instanceof PsiFileImpl)) {
				return null;
			}
			String text = originalElement.getContainingFile().getText();
			return ((PsiFileImpl) originalElement.getContainingFile()).declarations().stream()
					.filter(d -> d.getText().equals(originalElement.getText())).findFirst()
					.map(d -> text.substring(text.lastIndexOf('\n', d.getTextOffset()) + 1, text.indexOf('\n', d.getTextOffset()) < 0
							? text.length() : text.indexOf('\n', d.getTextOffset())).trim())
					.map(line -> "<html><code>" + line.replace("&", "&amp;").replace("<", "&lt;") + "</code></html>").orElse(null);
		}
	};

	private DocumentationManager() {
	}

	/**
	 * Both arguments are ignored here; the platform picks the provider by the element's language.
	 */
	public static @NotNull DocumentationProvider getProviderFromElement(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
		return TEXT;
	}
}
