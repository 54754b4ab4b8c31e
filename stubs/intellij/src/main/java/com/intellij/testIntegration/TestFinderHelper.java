// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The only test finder is the host's plain shell test support (CommandTestConfigurationType): in a .sh file, the name
// of a function declared as `test...() {` is a test.
package com.intellij.testIntegration;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

import org.jetbrains.annotations.NotNull;

public class TestFinderHelper {
	private TestFinderHelper() {
	}

	public static boolean isTest(@NotNull PsiElement element) {
		PsiFile file = element.getContainingFile();
		return element instanceof LeafPsiElement && file instanceof PsiFileImpl && file.getName().endsWith(".sh")
				&& element.getText().startsWith("test") && ((PsiFileImpl) file).declarations().stream()
						.anyMatch(d -> d.getTextOffset() == element.getTextOffset() && d.getText().equals(element.getText()));
	}
}
