/*
 * Marks session files and directories as movable so the IDE routes their Move action here, then
 * only reports that moving is not supported. canMove applies the same checks as the copy handler:
 * each element must be a valid file or directory in the session file system, the names must be
 * unique and no element may contain another. isValidTarget accepts only targets backed by the
 * session file system. doMove shows an info notification without changing anything.
 */
package com.privavik.codetogether.idetoide.filesystem;

import com.privavik.codetogether.util.CodeTogetherNotifier;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveHandlerDelegate;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Provides support for executing the Move dialog for files in the CodeTogether session.
 * This handler checks for validity of the operation and shows a notification if applicable.
 */

public class SessionFileMoveHandler extends MoveHandlerDelegate {

	@Override
	public boolean canMove(PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable PsiReference reference) {
		// Two elements with the same name would land on the same path in a target, so such a
		// selection is rejected.
		Set<String> names = new HashSet<>();
		for (PsiElement element : elements) {
			if (!element.isValid()) {
				return false;
			}
			
			VirtualFile file = null;
			if (element instanceof PsiDirectory) {
				file = ((PsiDirectory) element).getVirtualFile();
			} else if (element instanceof PsiFile) {
				file = ((PsiFile) element).getVirtualFile();
			}
			if (!(file instanceof SessionVirtualFile)) {
				return false;
			}
			
			String name = ((PsiFileSystemItem) element).getName();
			if (names.contains(name)) {
				return false;
			}
			names.add(name);
		}
		
		// A shorter result from filterAncestors means one selected element lies inside another.
		final PsiElement[] filteredElements = PsiTreeUtil.filterAncestors(elements);
		return filteredElements.length == elements.length;
	}

	@Override
	public boolean isValidTarget(@Nullable PsiElement targetElement, PsiElement[] sources) {
		VirtualFile file = null;
		if (targetElement instanceof PsiDirectory) {
			file = ((PsiDirectory) targetElement).getVirtualFile();
		} else if (targetElement instanceof PsiFile) {
			file = ((PsiFile) targetElement).getVirtualFile();
		}
		// A null target, or any element that is neither a directory nor a file, leaves file null
		// and is rejected.
		return file instanceof SessionVirtualFile;
	}

	@Override
	public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
		// The elements, target and callback are ignored, so nothing moves and the callback is not
		// invoked.
		CodeTogetherNotifier.showInfo("Move operation is not yet supported.", project);
	}

}
