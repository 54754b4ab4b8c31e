// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiNamedElement, NavigatablePsiElement {
	VirtualFile getVirtualFile();

	boolean isDirectory();

	@Override
	String getName();
}
