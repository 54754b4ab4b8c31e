/*
 * Claims the Rename action for a directory or file backed by the session file system and answers
 * it with a notice that renaming is not supported. isAvailableOnDataContext reads the element the
 * rename would act on from the data context, and isRenaming reuses that check. Both invoke forms
 * show the same info notification and leave the file unchanged. The action title names a directory
 * whatever the element is.
 */
package com.privavik.codetogether.idetoide.filesystem;

import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.intellij.ide.TitledHandler;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.refactoring.rename.RenameHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Provides support for executing the Rename dialog for files in the CodeTogether session.
 * This handler checks for validity of the operation and shows a notification if applicable.
 */

public class SessionFileRenameHandler implements RenameHandler, TitledHandler {

	@Override
	public boolean isAvailableOnDataContext(@NotNull DataContext dataContext) {
		// A null element, or one that is neither a directory nor a file, makes the handler
		// unavailable.
		PsiElement element = PsiElementRenameHandler.getElement(dataContext);
		if (element != null) {
			VirtualFile file = null;
			if (element instanceof PsiDirectory) {
				file = ((PsiDirectory) element).getVirtualFile();
			} else if (element instanceof PsiFile) {
				file = ((PsiFile) element).getVirtualFile();
			}
			return file instanceof SessionVirtualFile;
		} else {
			return false;
		}
	}

	@Override
	public boolean isRenaming(@NotNull DataContext dataContext) {
		// Kept identical to the availability check, so whenever this handler applies the IDE
		// treats it as the one doing the rename.
		return isAvailableOnDataContext(dataContext);
	}

	@Override
	public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
		CodeTogetherNotifier.showInfo("Rename file/directory is not yet supported.", project);
	}

	@Override
	public void invoke(@NotNull Project project, @NotNull PsiElement[] elements, DataContext dataContext) {
		CodeTogetherNotifier.showInfo("Rename file/directory is not yet supported.", project);
	}
	
	@Override
	public String getActionTitle() {
		return "Rename Directory (CodeTogether Session)";
	}

}
