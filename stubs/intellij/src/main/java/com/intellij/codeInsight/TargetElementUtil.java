// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The target is the declaration the word at the offset refers to, found by scanning the text (PsiFileImpl).
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TargetElementUtil {
	public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
	public static final int ELEMENT_NAME_ACCEPTED = 0x02;
	public static final int LOOKUP_ITEM_ACCEPTED = 0x08;

	private static final TargetElementUtil INSTANCE = new TargetElementUtil();

	public static @NotNull TargetElementUtil getInstance() {
		return INSTANCE;
	}

	/** The declaration referred to (or named) at the caret, as the flags allow. */
	public static @Nullable PsiElement findTargetElement(@NotNull Editor editor, int flags) {
		return getInstance().findTargetElement(editor, flags, editor.getCaretModel().getOffset());
	}

	/**
	 * The flags are ignored here: only a reference at the offset resolves, unlike the platform,
	 * which also honours ELEMENT_NAME_ACCEPTED.
	 */
	public @Nullable PsiElement findTargetElement(@NotNull Editor editor, int flags, int offset) {
		PsiFile file = editor.getProject() == null ? null
				: PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
		PsiReference reference = file != null ? file.findReferenceAt(offset) : null;
		return reference != null ? reference.resolve() : null;
	}
}
