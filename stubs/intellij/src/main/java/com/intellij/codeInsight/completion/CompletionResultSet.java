// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Where a contributor puts its variants: those the prefix matcher takes are kept. */
public class CompletionResultSet {
	private final PrefixMatcher matcher;
	private final Consumer<LookupElement> consumer;

	CompletionResultSet(@NotNull PrefixMatcher matcher, @NotNull Consumer<LookupElement> consumer) {
		this.matcher = matcher;
		this.consumer = consumer;
	}

	public @NotNull PrefixMatcher getPrefixMatcher() {
		return matcher;
	}

	public void addElement(@NotNull LookupElement element) {
		if (matcher.prefixMatches(element.getLookupString())) {
			consumer.accept(element);
		}
	}

	public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
		elements.forEach(this::addElement);
	}
}
