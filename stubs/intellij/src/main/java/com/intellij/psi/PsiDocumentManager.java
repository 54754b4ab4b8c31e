// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Maps documents and PsiFiles through FileDocumentManager (and the documents of PsiFile copies). PSI reads
// the document text directly, so there is never anything to commit.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiDocumentManager {
	private final Project project;

	protected PsiDocumentManager(@NotNull Project project) {
		this.project = project;
	}

	public static @NotNull PsiDocumentManager getInstance(@NotNull Project project) {
		return project.getService(PsiDocumentManager.class);
	}

	public @Nullable PsiFile getPsiFile(@NotNull Document document) {
		VirtualFile file = FileDocumentManager.getInstance().getFile(document);
		if (file != null) {
			return PsiManager.getInstance(project).findFile(file);
		}
		return SingleRootFileViewProvider.findLightPsi(document);
	}

	public @Nullable Document getDocument(@NotNull PsiFile file) {
		return file.getViewProvider().getDocument();
	}

	/**
	 * The platform reparses changed documents into PSI here; this returns at once.
	 */
	public void commitAllDocuments() {
		// nothing to do: PSI is read from the document text
	}

	public void commitDocument(@NotNull Document document) {
		// nothing to do: PSI is read from the document text
	}
}
