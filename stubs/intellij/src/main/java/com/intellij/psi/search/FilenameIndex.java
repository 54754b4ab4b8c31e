// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// No index: the project's files are walked on each call (see ProjectFiles).
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FilenameIndex {
	private FilenameIndex() {
	}

	public static @NotNull PsiFile[] getFilesByName(@NotNull Project project, @NotNull String name, @NotNull GlobalSearchScope scope) {
		List<PsiFile> result = new ArrayList<>();
		ProjectFiles.forEachFile(project, file -> {
			if (file.getName().equals(name) && scope.contains(file)) {
				PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
				if (psiFile != null) {
					result.add(psiFile);
				}
			}
			return true;
		});
		return result.toArray(PsiFile.EMPTY_ARRAY);
	}
}
