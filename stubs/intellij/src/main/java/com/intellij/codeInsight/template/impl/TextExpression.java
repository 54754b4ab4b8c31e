// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;

import org.jetbrains.annotations.NotNull;

/** A template variable's fixed text. */
public class TextExpression extends Expression {
	private final String text;

	public TextExpression(@NotNull String text) {
		this.text = text;
	}

	@Override
	public @NotNull String calculateText() {
		return text;
	}
}
