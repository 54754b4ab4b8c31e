// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Contributors are those plugin.xml declares as completion.contributor for a language; the completion handler asks them.
package com.intellij.codeInsight.completion;

import com.intellij.lang.LanguageExtension;

import org.jetbrains.annotations.NotNull;

public abstract class CompletionContributor {
	static final LanguageExtension<CompletionContributor> EP = new LanguageExtension<>("com.intellij.completion.contributor");

	/** Adds this contributor's variants for the parameters to the result. */
	public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
	}
}
