// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/** Finds the module whose content holds a file or element (see ProjectFileIndex). */
public final class ModuleUtilCore {
	private ModuleUtilCore() {
	}

	public static Module findModuleForFile(VirtualFile file, Project project) {
		return project == null ? null : ProjectFileIndex.getInstance(project).getModuleForFile(file);
	}

	public static Module findModuleForPsiElement(PsiElement element) {
		if (element == null) {
			return null;
		}
		VirtualFile file;
		if (element instanceof PsiDirectory) {
			file = ((PsiDirectory) element).getVirtualFile();
		} else {
			PsiFile psiFile = element.getContainingFile();
			file = psiFile == null ? null : psiFile.getVirtualFile();
		}
		return file == null ? null : findModuleForFile(file, element.getProject());
	}
}
