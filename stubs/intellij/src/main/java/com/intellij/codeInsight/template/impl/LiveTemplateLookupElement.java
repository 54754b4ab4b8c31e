// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

/** A completion item that expands a live template. */
public abstract class LiveTemplateLookupElement extends LookupElement {
	private final String lookupString;

	protected LiveTemplateLookupElement(@NotNull String lookupString) {
		this.lookupString = lookupString;
	}

	@Override
	public @NotNull String getLookupString() {
		return lookupString;
	}
}
