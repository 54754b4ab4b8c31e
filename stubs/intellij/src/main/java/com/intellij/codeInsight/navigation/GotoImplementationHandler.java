// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.codeInsight.navigation;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Goes to the implementations of the element at the caret. */
public class GotoImplementationHandler extends GotoTargetHandler {
	@Override
	protected @Nullable GotoData getSourceAndTargetElements(@NotNull Editor editor, PsiFile file) {
		int offset = editor.getCaretModel().getOffset();
		PsiElement source = TargetElementUtil.getInstance().findTargetElement(editor, ImplementationSearcher.getFlags(), offset);
		if (source == null) {
			return null;
		}
		PsiElement[] targets = new ImplementationSearcher().searchImplementations(editor, source, offset);
		return new GotoData(source, targets, Collections.emptyList());
	}
}
