// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Hands out one PsiFile per file (text-backed, see SingleRootFileViewProvider) and one PsiDirectory per directory.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.file.PsiDirectoryImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiManager {
	private final Project project;
	private final Map<VirtualFile, PsiFile> files = new ConcurrentHashMap<>();
	private final Map<VirtualFile, PsiDirectory> directories = new ConcurrentHashMap<>();

	protected PsiManager(@NotNull Project project) {
		this.project = project;
	}

	public static @NotNull PsiManager getInstance(@NotNull Project project) {
		return project.getService(PsiManager.class);
	}

	public @NotNull Project getProject() {
		return project;
	}

	public @Nullable PsiFile findFile(@NotNull VirtualFile file) {
		if (!file.isValid() || file.isDirectory()) {
			files.remove(file);
			return null;
		}
		// Cached until the file turns invalid; unlike the platform, a changed file type keeps the
		// old PsiFile.
		return files.computeIfAbsent(file, f -> new SingleRootFileViewProvider(this, f).getPsi(SingleRootFileViewProvider.languageOf(f)));
	}

	public @Nullable PsiDirectory findDirectory(@NotNull VirtualFile file) {
		if (!file.isValid() || !file.isDirectory()) {
			directories.remove(file);
			return null;
		}
		return directories.computeIfAbsent(file, f -> new PsiDirectoryImpl(this, f));
	}
}
