// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One item of a completion list. */
public abstract class LookupElement extends UserDataHolderBase {
	public abstract @NotNull String getLookupString();

	public @NotNull Object getObject() {
		return this;
	}

	/** The PSI element the item stands for, if its object is one. */
	public @Nullable PsiElement getPsiElement() {
		Object o = getObject();
		return o instanceof PsiElement ? (PsiElement) o : null;
	}

	/** Called after the item's lookup string was inserted; nothing more by default. */
	public void handleInsert(@NotNull InsertionContext context) {
	}

	public void renderElement(LookupElementPresentation presentation) {
		presentation.setItemText(getLookupString());
	}

	public AutoCompletionPolicy getAutoCompletionPolicy() {
		return AutoCompletionPolicy.SETTINGS_DEPENDENT;
	}

	@Override
	public String toString() {
		return getLookupString();
	}
}
