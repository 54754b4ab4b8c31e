// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Not a platform type: walks the files under a project's base path (skipping names that start with '.'),
// for the file-name index and find-in-project, which here read the file system instead of indexes.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public final class ProjectFiles {
	private ProjectFiles() {
	}

	/** Visits every file (not directory) under the project's base path until the visitor returns false. */
	public static void forEachFile(@NotNull Project project, @NotNull Predicate<VirtualFile> visitor) {
		String basePath = project.getBasePath();
		VirtualFile base = basePath != null ? LocalFileSystem.getInstance().findFileByPath(basePath) : null;
		if (base != null) {
			visit(base, visitor);
		}
	}

	private static boolean visit(VirtualFile file, Predicate<VirtualFile> visitor) {
		if (file.getName().startsWith(".") && file.getParent() != null) {
			return true;
		}
		if (!file.isDirectory()) {
			return visitor.test(file);
		}
		VirtualFile[] children = file.getChildren();
		if (children != null) {
			for (VirtualFile child : children) {
				if (!visit(child, visitor)) {
					return false;
				}
			}
		}
		return true;
	}
}
