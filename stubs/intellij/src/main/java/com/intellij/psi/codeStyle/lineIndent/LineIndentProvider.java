// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi.codeStyle.lineIndent;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LineIndentProvider {
	@Nullable
	String getLineIndent(@NotNull Project project, @NotNull Editor editor, @Nullable Language language, int offset);

	boolean isSuitableFor(@Nullable Language language);
}
