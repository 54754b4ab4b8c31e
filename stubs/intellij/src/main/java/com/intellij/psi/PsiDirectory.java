// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiDirectory extends PsiFileSystemItem {
	@Override
	@NotNull
	VirtualFile getVirtualFile();

	@Override
	@Nullable
	PsiDirectory getParent();
}
