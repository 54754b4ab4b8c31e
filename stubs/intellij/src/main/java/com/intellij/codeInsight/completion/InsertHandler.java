// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface InsertHandler<T extends LookupElement> {
	void handleInsert(@NotNull InsertionContext context, @NotNull T item);
}
