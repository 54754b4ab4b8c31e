// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

public abstract class PrefixMatcher {
	protected final String myPrefix;

	protected PrefixMatcher(@NotNull String prefix) {
		myPrefix = prefix;
	}

	public @NotNull String getPrefix() {
		return myPrefix;
	}

	public abstract boolean prefixMatches(@NotNull String name);
}
