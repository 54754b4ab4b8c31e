// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/** Whether a single completion item may be inserted without showing the list. */
public enum AutoCompletionPolicy {
	NEVER_AUTOCOMPLETE, ALWAYS_AUTOCOMPLETE, SETTINGS_DEPENDENT, GIVE_CHANCE_TO_OVERWRITE;

	/** The element as it is, but with this policy. */
	public @NotNull LookupElement applyPolicy(@NotNull LookupElement element) {
		AutoCompletionPolicy policy = this;
		return new LookupElement() {
			@Override
			public @NotNull String getLookupString() {
				return element.getLookupString();
			}

			@Override
			public @NotNull Object getObject() {
				return element.getObject();
			}

			@Override
			public PsiElement getPsiElement() {
				return element.getPsiElement();
			}

			@Override
			public void handleInsert(@NotNull InsertionContext context) {
				element.handleInsert(context);
			}

			@Override
			public void renderElement(LookupElementPresentation presentation) {
				element.renderElement(presentation);
			}

			@Override
			public AutoCompletionPolicy getAutoCompletionPolicy() {
				return policy;
			}
		};
	}
}
