// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Scopes by location only: "all" holds every file, a project scope the files under the project's base path,
// a module's runtime scope that of the module's project; unions hold what any part holds.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class GlobalSearchScope extends SearchScope {
	private final Project project;

	protected GlobalSearchScope(@Nullable Project project) {
		this.project = project;
	}

	public @Nullable Project getProject() {
		return project;
	}

	public abstract boolean contains(@NotNull VirtualFile file);

	public static @NotNull GlobalSearchScope allScope(@NotNull Project project) {
		return new GlobalSearchScope(project) {
			@Override
			public boolean contains(@NotNull VirtualFile file) {
				return true;
			}
		};
	}

	public static @NotNull GlobalSearchScope projectScope(@NotNull Project project) {
		return new GlobalSearchScope(project) {
			@Override
			public boolean contains(@NotNull VirtualFile file) {
				String base = project.getBasePath();
				String path = file.getPath();
				return base != null && (path.equals(base) || path.startsWith(base.endsWith("/") ? base : base + "/"));
			}
		};
	}

	public static @NotNull GlobalSearchScope moduleRuntimeScope(@NotNull Module module, boolean includeTests) {
		// Ignores the module and includeTests; the platform's scope holds the module's content and
		// dependencies.
		return projectScope(module.getProject());
	}

	public static @NotNull GlobalSearchScope union(@NotNull GlobalSearchScope[] scopes) {
		return new GlobalSearchScope(scopes.length > 0 ? scopes[0].getProject() : null) {
			@Override
			public boolean contains(@NotNull VirtualFile file) {
				return Arrays.stream(scopes).anyMatch(s -> s.contains(file));
			}
		};
	}
}
