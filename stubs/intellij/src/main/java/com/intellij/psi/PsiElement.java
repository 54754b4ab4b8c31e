// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The language engine is not rebuilt: an element is a piece of a file's text. The defaults answer from the
// text range and the containing file, or with nothing; the plain file and leaf classes in psi.impl fill them in.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiElement extends UserDataHolder {
	PsiElement[] EMPTY_ARRAY = new PsiElement[0];

	/**
	 * Null when no file contains the element; the platform's getProject never returns null.
	 */
	default Project getProject() {
		PsiFile file = getContainingFile();
		return file != null && file != this ? file.getProject() : null;
	}

	default @NotNull Language getLanguage() {
		PsiFile file = getContainingFile();
		return file != null && file != this ? file.getLanguage() : Language.ANY;
	}

	default PsiManager getManager() {
		Project project = getProject();
		return project != null ? PsiManager.getInstance(project) : null;
	}

	default @NotNull PsiElement[] getChildren() {
		return EMPTY_ARRAY;
	}

	default @Nullable PsiElement getParent() {
		return null;
	}

	default @Nullable PsiElement getFirstChild() {
		PsiElement[] children = getChildren();
		return children.length > 0 ? children[0] : null;
	}

	default @Nullable PsiElement getLastChild() {
		PsiElement[] children = getChildren();
		return children.length > 0 ? children[children.length - 1] : null;
	}

	/** The element after this one among its parent's children. */
	default @Nullable PsiElement getNextSibling() {
		PsiElement parent = getParent();
		if (parent != null) {
			PsiElement[] siblings = parent.getChildren();
			for (int i = 0; i < siblings.length - 1; i++) {
				if (siblings[i].equals(this)) {
					return siblings[i + 1];
				}
			}
		}
		return null;
	}

	default @Nullable PsiElement getPrevSibling() {
		PsiElement parent = getParent();
		if (parent != null) {
			PsiElement[] siblings = parent.getChildren();
			for (int i = 1; i < siblings.length; i++) {
				if (siblings[i].equals(this)) {
					return siblings[i - 1];
				}
			}
		}
		return null;
	}

	/** The nearest PsiFile among this element and its parents. */
	default @Nullable PsiFile getContainingFile() {
		for (PsiElement e = this; e != null; e = e.getParent()) {
			if (e instanceof PsiFile) {
				return (PsiFile) e;
			}
		}
		return null;
	}

	default @Nullable TextRange getTextRange() {
		return null;
	}

	default int getStartOffsetInParent() {
		TextRange range = getTextRange();
		PsiElement parent = getParent();
		TextRange parentRange = parent != null ? parent.getTextRange() : null;
		if (range == null) {
			return -1;
		}
		return parentRange != null ? range.getStartOffset() - parentRange.getStartOffset() : range.getStartOffset();
	}

	default int getTextLength() {
		TextRange range = getTextRange();
		return range != null ? range.getLength() : 0;
	}

	default int getTextOffset() {
		TextRange range = getTextRange();
		return range != null ? range.getStartOffset() : -1;
	}

	/** The containing file's text within this element's range. */
	default @Nullable String getText() {
		TextRange range = getTextRange();
		PsiFile file = getContainingFile();
		if (range == null || file == null || file == this) {
			return null;
		}
		String text = file.getText();
		if (text == null || range.getEndOffset() > text.length()) {
			return null;
		}
		return range.substring(text);
	}

	default boolean isValid() {
		PsiFile file = getContainingFile();
		return file == null || file == this || file.isValid();
	}

	default boolean isPhysical() {
		PsiFile file = getContainingFile();
		return file != null && file != this && file.isPhysical();
	}
}
