// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileViewProvider {
	@NotNull
	PsiManager getManager();

	@Nullable
	Document getDocument();

	@Nullable
	VirtualFile getVirtualFile();

	@NotNull
	Language getBaseLanguage();

	@Nullable
	PsiFile getPsi(@NotNull Language language);

	boolean isEventSystemEnabled();

	boolean isPhysical();

	@NotNull
	CharSequence getContents();
}
