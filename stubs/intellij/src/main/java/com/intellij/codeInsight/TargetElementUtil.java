// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// References and declarations are not resolved in the stand-in: no target element is ever found.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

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

	public @Nullable PsiElement findTargetElement(@NotNull Editor editor, int flags, int offset) {
		return null;
	}
}
