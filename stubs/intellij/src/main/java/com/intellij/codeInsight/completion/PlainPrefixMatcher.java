// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

/** Matches names that start with the prefix, ignoring case. */
public class PlainPrefixMatcher extends PrefixMatcher {
	public PlainPrefixMatcher(@NotNull String prefix) {
		super(prefix);
	}

	@Override
	public boolean prefixMatches(@NotNull String name) {
		return name.regionMatches(true, 0, myPrefix, 0, myPrefix.length());
	}
}
