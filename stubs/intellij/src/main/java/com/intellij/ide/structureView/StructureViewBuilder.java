// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.structureView;

import com.intellij.lang.LanguageStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.PsiFileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Makes the structure view of a file. */
public interface StructureViewBuilder {
	/** Finds the builder of a file through the structure view factory registered for the file's language. */
	StructureViewBuilderProvider PROVIDER = (fileType, file, project) -> {
		PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
		if (psiFile instanceof PsiFileImpl && file.isInLocalFileSystem()) {
			return new TextStructureViewBuilder((PsiFileImpl) psiFile); // the host's own files: from the text
		}
		PsiStructureViewFactory factory = psiFile != null ? LanguageStructureViewBuilder.INSTANCE.forLanguage(psiFile.getLanguage()) : null;
		return factory != null ? factory.getStructureViewBuilder(psiFile) : null;
	};

	@NotNull
	StructureView createStructureView(@Nullable FileEditor fileEditor, @NotNull Project project);
}
