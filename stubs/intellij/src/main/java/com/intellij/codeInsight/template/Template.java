// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.template;

import org.jetbrains.annotations.NotNull;

/** A live template: text with variables; see impl.TemplateImpl. */
public abstract class Template {
	public abstract @NotNull String getTemplateText();

	public abstract void addTextSegment(@NotNull String text);

	public abstract void addVariable(@NotNull String name, Expression expression, Expression defaultValueExpression,
			boolean isAlwaysStopAt, boolean skipOnStart);

	public abstract void addEndVariable();

	public abstract void setToIndent(boolean toIndent);
}
