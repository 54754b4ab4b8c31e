// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Named because the plug-in looks it up; nothing in the stand-in creates import fixes (no class resolving).
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A fix that imports one of the candidate classes. */
public abstract class ImportClassFixBase implements IntentionAction {
	private final PsiClass[] myClassesToImport;

	protected ImportClassFixBase(@NotNull PsiClass[] classesToImport) {
		myClassesToImport = classesToImport;
	}

	public @NotNull List<PsiClass> getClassesToImport() {
		return Arrays.asList(myClassesToImport);
	}

	@Override
	public @NotNull String getText() {
		return myClassesToImport.length == 1 ? "Import class '" + myClassesToImport[0].getQualifiedName() + "'" : "Import class";
	}

	@Override
	public @NotNull String getFamilyName() {
		return "Import class";
	}

	@Override
	public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
		return myClassesToImport.length > 0;
	}
}
