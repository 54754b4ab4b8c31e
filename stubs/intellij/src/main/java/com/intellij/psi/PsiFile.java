// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A file's PSI is its text (see psi.impl.source.PsiFileImpl): leaves are words, white space and single characters.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiFile extends PsiFileSystemItem {
	PsiFile[] EMPTY_ARRAY = new PsiFile[0];

	@Override
	@Nullable
	VirtualFile getVirtualFile();

	@Override
	@Nullable
	PsiDirectory getParent();

	@Nullable
	PsiDirectory getContainingDirectory();

	@Override
	@NotNull
	Project getProject();

	@NotNull
	FileViewProvider getViewProvider();

	@Nullable
	FileType getFileType();

	/** The leaf element covering the offset, or null past the end of the text. */
	@Nullable
	PsiElement findElementAt(int offset);

	@Nullable
	PsiReference findReferenceAt(int offset);

	/** A non-physical copy over its own document. */
	PsiElement copy();

	@NotNull
	PsiFile getOriginalFile();
}
