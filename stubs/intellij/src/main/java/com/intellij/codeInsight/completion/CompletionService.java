// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Completion contributors are not rebuilt: the one variant source answers from the text, with the other words of the
// file that the prefix matches.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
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

	/** Gives the consumer the words of the original file that the matcher takes (other than the prefix), once each. */
	protected void getVariantsFromContributors(@NotNull CompletionParameters parameters, @Nullable CompletionContributor from,
			@NotNull PrefixMatcher matcher, @NotNull Consumer<? super CompletionResult> consumer) {
		java.util.regex.Matcher words = java.util.regex.Pattern.compile("[\\w$]+").matcher(parameters.getOriginalFile().getText());
		java.util.Set<String> seen = new java.util.HashSet<>();
		while (words.find()) {
			String word = words.group();
			if (!word.equals(matcher.getPrefix()) && matcher.prefixMatches(word) && seen.add(word)) {
				consumer.consume(CompletionResult.wrap(new LookupElement() {
					@Override
					public @NotNull String getLookupString() {
						return word;
					}
				}, matcher));
			}
		}
	}

	/** A plain prefix matcher; there is no typo tolerance, so the flag changes nothing. */
	protected @NotNull PrefixMatcher createMatcher(@NotNull String prefix, boolean typoTolerant) {
		return new PlainPrefixMatcher(prefix);
	}
}
