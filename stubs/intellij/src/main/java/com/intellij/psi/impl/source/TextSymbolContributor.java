// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The host's Go to Symbol is not rebuilt: it answers from the text, with the declarations that PsiFileImpl finds in
// the project's files.
package com.intellij.psi.impl.source;

import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.List;

public class TextSymbolContributor implements ChooseByNameContributor {

	@Override
	public String[] getNames(Project project, boolean includeNonProjectItems) {
		return declarations(project.getBaseDir(), project, new ArrayList<>()).stream().map(PsiFileImpl.Declaration::getName)
				.distinct().toArray(String[]::new);
	}

	@Override
	public NavigationItem[] getItemsByName(String name, String pattern, Project project, boolean includeNonProjectItems) {
		return declarations(project.getBaseDir(), project, new ArrayList<>()).stream().filter(d -> d.getName().equals(name))
				.toArray(NavigationItem[]::new);
	}

	private static List<PsiFileImpl.Declaration> declarations(VirtualFile dir, Project project, List<PsiFileImpl.Declaration> found) {
		for (VirtualFile child : dir == null ? new VirtualFile[0] : dir.getChildren()) {
			PsiFile psi = child.isDirectory() ? null : PsiManager.getInstance(project).findFile(child);
			if (child.isDirectory()) {
				declarations(child, project, found);
			} else if (psi instanceof PsiFileImpl) {
				found.addAll(((PsiFileImpl) psi).declarations());
			}
		}
		return found;
	}
}
