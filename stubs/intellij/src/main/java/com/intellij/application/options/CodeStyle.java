// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Every file gets the default indentation (CodeStyleSettings.getDefaults()).
package com.intellij.application.options;

import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class CodeStyle {
	private CodeStyle() {
	}

	public static @NotNull CommonCodeStyleSettings.IndentOptions getIndentOptions(@NotNull PsiFile file) {
		return CodeStyleSettings.getDefaults().OTHER_INDENT_OPTIONS;
	}
}
