// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// No documentation providers are known: the provider found for any element answers with nothing.
package com.intellij.codeInsight.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentationManager {
	private static final DocumentationProvider NONE = new DocumentationProvider() {
	};

	private DocumentationManager() {
	}

	public static @NotNull DocumentationProvider getProviderFromElement(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
		return NONE;
	}
}
