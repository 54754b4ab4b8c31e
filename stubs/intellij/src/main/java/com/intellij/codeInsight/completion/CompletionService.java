// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Completion contributors are not rebuilt: there are none, so every completion finds nothing.
package com.intellij.codeInsight.completion;

import com.intellij.util.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CompletionService {
	private static final CompletionService INSTANCE = new CompletionService() {
	};

	public static @NotNull CompletionService getCompletionService() {
		return INSTANCE;
	}

	/** Runs every contributor for the parameters with the prefix found before the caret. */
	public void performCompletion(@NotNull CompletionParameters parameters, @NotNull Consumer<? super CompletionResult> consumer) {
		getVariantsFromContributors(parameters, null, createMatcher(CompletionUtil.findAlphanumericPrefix(parameters), false), consumer);
	}

	/** Gives the consumer the variants of the contributors after 'from' (all of them when null): there are none. */
	protected void getVariantsFromContributors(@NotNull CompletionParameters parameters, @Nullable CompletionContributor from,
			@NotNull PrefixMatcher matcher, @NotNull Consumer<? super CompletionResult> consumer) {
		// no contributors in the stand-in
	}

	/** A plain prefix matcher; there is no typo tolerance, so the flag changes nothing. */
	protected @NotNull PrefixMatcher createMatcher(@NotNull String prefix, boolean typoTolerant) {
		return new PlainPrefixMatcher(prefix);
	}
}
