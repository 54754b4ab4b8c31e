// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A directory's PSI: its file, name and parent.
package com.intellij.psi.impl.file;

import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiDirectoryImpl extends UserDataHolderBase implements PsiDirectory {
	private final PsiManager manager;
	private final VirtualFile file;

	public PsiDirectoryImpl(@NotNull PsiManager manager, @NotNull VirtualFile file) {
		this.manager = manager;
		this.file = file;
	}

	@Override
	public @NotNull VirtualFile getVirtualFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public Project getProject() {
		return manager.getProject();
	}

	@Override
	public PsiManager getManager() {
		return manager;
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isValid() {
		return file.isValid();
	}

	@Override
	public boolean isPhysical() {
		return true;
	}

	@Override
	public @Nullable PsiDirectory getParent() {
		VirtualFile parent = file.getParent();
		return parent != null ? manager.findDirectory(parent) : null;
	}

	@Override
	public @Nullable PsiFile getContainingFile() {
		return null;
	}

	@Override
	public ItemPresentation getPresentation() {
		return new ItemPresentation() {
			@Override
			public String getPresentableText() {
				return getName();
			}

			@Override
			public String getLocationString() {
				return file.getPresentableUrl();
			}

			@Override
			public Icon getIcon(boolean unused) {
				// This stub gives no icon, unlike the IntelliJ Platform, whose directory
				// presentation shows a folder icon.
				return null;
			}
		};
	}

	@Override
	public String toString() {
		return "PsiDirectory:" + file.getPresentableUrl();
	}
}
