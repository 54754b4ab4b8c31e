// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Answers from the modules' content roots: a file is in the content when it is under a content
 * root and not in an excluded folder. The stand-in has no libraries, so no file is in library
 * classes or sources.
 */
public class ProjectFileIndex {
	private final Project project;

	ProjectFileIndex(Project project) {
		this.project = project;
	}

	public static ProjectFileIndex getInstance(Project project) {
		return ProjectRootManager.getInstance(project).getFileIndex();
	}

	public Module getModuleForFile(VirtualFile file) {
		if (file == null) {
			return null;
		}
		String url = file.getUrl();
		for (Module module : ModuleManager.getInstance(project).getModules()) {
			for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
				if (entry.contains(url)) {
					return module;
				}
			}
		}
		return null;
	}

	public boolean isInContent(VirtualFile file) {
		return getModuleForFile(file) != null;
	}

	/**
	 * This stub always gives false, unlike IntelliJ, which gives true for files under a library's
	 * class roots.
	 */
	public boolean isInLibraryClasses(VirtualFile file) {
		return false;
	}

	public boolean isInLibrarySource(VirtualFile file) {
		return false;
	}

	/**
	 * Walks every content root, folders before their children, skipping excluded folders; stops
	 * and returns false as soon as the iterator returns false.
	 */
	public boolean iterateContent(ContentIterator iterator) {
		for (Module module : ModuleManager.getInstance(project).getModules()) {
			for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
				VirtualFile root = entry.getFile();
				if (root == null) {
					continue;
				}
				Deque<VirtualFile> stack = new ArrayDeque<>();
				stack.push(root);
				while (!stack.isEmpty()) {
					VirtualFile file = stack.pop();
					if (!entry.contains(file.getUrl())) {
						continue;
					}
					if (!iterator.processFile(file)) {
						return false;
					}
					if (file.isDirectory()) {
						VirtualFile[] children = file.getChildren();
						if (children != null) {
							for (int i = children.length - 1; i >= 0; i--) {
								stack.push(children[i]);
							}
						}
					}
				}
			}
		}
		return true;
	}
}
