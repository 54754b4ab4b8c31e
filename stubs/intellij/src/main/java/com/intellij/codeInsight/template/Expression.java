// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.Nullable;

/** Computes the text of a template variable. */
public abstract class Expression {
	/**
	 * The platform computes a Result from an ExpressionContext instead of plain text.
	 */
	public abstract @Nullable String calculateText();
}
