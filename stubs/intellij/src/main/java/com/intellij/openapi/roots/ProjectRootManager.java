// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The content roots of all modules of a project, and its file index. */
public class ProjectRootManager {
	private final Project project;
	private final ProjectFileIndex fileIndex;

	public ProjectRootManager(Project project) {
		this.project = project;
		this.fileIndex = new ProjectFileIndex(project);
	}

	public static ProjectRootManager getInstance(Project project) {
		return project.getService(ProjectRootManager.class);
	}

	public ProjectFileIndex getFileIndex() {
		return fileIndex;
	}

	public VirtualFile[] getContentRoots() {
		List<VirtualFile> roots = new ArrayList<>();
		for (Module module : ModuleManager.getInstance(project).getModules()) {
			Collections.addAll(roots, ModuleRootManager.getInstance(module).getContentRoots());
		}
		return roots.toArray(new VirtualFile[0]);
	}
}
