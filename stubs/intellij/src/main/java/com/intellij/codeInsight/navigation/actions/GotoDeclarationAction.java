// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Declarations are not resolved in the stand-in, so the handler finds nothing to go to.
package com.intellij.codeInsight.navigation.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.actions.BaseCodeInsightAction;
import com.intellij.codeInsight.navigation.GotoTargetHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class GotoDeclarationAction extends BaseCodeInsightAction {
	@Override
	protected @NotNull CodeInsightActionHandler getHandler() {
		return new GotoTargetHandler() {
			@Override
			protected GotoData getSourceAndTargetElements(@NotNull Editor editor, PsiFile file) {
				int offset = editor.getCaretModel().getOffset();
				PsiElement target = TargetElementUtil.getInstance().findTargetElement(editor,
						TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED, offset);
				PsiElement source = file != null ? file.findElementAt(offset) : null;
				return target == null || source == null ? null : new GotoData(source, new PsiElement[] { target }, Collections.emptyList());
			}
		};
	}
}
