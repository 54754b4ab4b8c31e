// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

/** One completion variant and the matcher it was found with. */
public class CompletionResult {
	private final LookupElement lookupElement;
	private final PrefixMatcher prefixMatcher;

	protected CompletionResult(@NotNull LookupElement lookupElement, @NotNull PrefixMatcher prefixMatcher) {
		this.lookupElement = lookupElement;
		this.prefixMatcher = prefixMatcher;
	}

	public static @NotNull CompletionResult wrap(@NotNull LookupElement lookupElement, @NotNull PrefixMatcher prefixMatcher) {
		return new CompletionResult(lookupElement, prefixMatcher);
	}

	public @NotNull LookupElement getLookupElement() {
		return lookupElement;
	}

	public @NotNull PrefixMatcher getPrefixMatcher() {
		return prefixMatcher;
	}

	public @NotNull CompletionResult withLookupElement(@NotNull LookupElement element) {
		return new CompletionResult(element, prefixMatcher);
	}
}
