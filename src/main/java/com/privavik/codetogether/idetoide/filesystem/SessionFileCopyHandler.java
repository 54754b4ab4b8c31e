/*
 * Lets the IDE's Copy action copy files and folders that live in the session file system. canCopy
 * accepts a selection only when every element is a valid file or directory backed by a
 * SessionVirtualFile, the names are unique and no element sits inside another. doCopy then finds
 * the session that owns the target directory. A single element goes through the Copy dialog for a
 * new name, while several elements keep their own names. The work runs under a modal progress
 * dialog, with each top-level copy done synchronously on the UI thread, recursing through
 * directories and creating entries inside write-action commands.
 */
package com.privavik.codetogether.idetoide.filesystem;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.UIUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.copy.CopyFilesOrDirectoriesDialog;
import com.intellij.refactoring.copy.CopyHandlerDelegate;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides support for copying files within the CodeTogether file system
 * and handling the Copy dialog for files in the CodeTogether session.
 */

public class SessionFileCopyHandler implements CopyHandlerDelegate {
	
	/**
	 * Like Runnable, but lets session file system calls that throw IOException be passed to
	 * executeInCommand.
	 */
	@FunctionalInterface
	private interface IORunnable {
		void run() throws IOException;
	}
	
	@Override
	public boolean canCopy(PsiElement[] elements) {
		// Tracks the names seen so far. Two elements with one name, such as two a.txt files from
		// different folders, would clash in the single target directory, so the copy is refused.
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
			// Rejects both elements that are not files, where file stays null, and files from
			// other file systems.
			if (!(file instanceof SessionVirtualFile)) {
				return false;
			}
			
			String name = ((PsiFileSystemItem) element).getName();
			if (names.contains(name)) {
				return false;
			}
			names.add(name);
		}
		
		// filterAncestors drops elements nested inside another selected element, so a shorter
		// result means a folder was selected together with something inside it.
		final PsiElement[] filteredElements = PsiTreeUtil.filterAncestors(elements);
		return filteredElements.length == elements.length;
	}

	@Override
	public void doCopy(PsiElement[] elements, PsiDirectory defaultTargetDirectory) {
		if (elements.length == 0) {
			return;
		}
		if (defaultTargetDirectory == null) {
			return;
		}
		
		VirtualFile targetDir = defaultTargetDirectory.getVirtualFile();
		// The target directory must belong to a session, whose project is used for the progress
		// dialog and the commands.
		ClSession session = ClSessionManager.getInstance().getFor(targetDir).orElse(null);
		if (session == null) {
			return;
		}
		
		if (elements.length == 1) {
			// A null name means the dialog was cancelled or the element is not a session file, and
			// nothing is copied.
			String newName = showCopyDialog(elements[0], defaultTargetDirectory);
			if (newName == null) {
				return;
			}
			
			copyFile(elements[0], targetDir, newName, session);
		} else {
			copyFiles(elements, targetDir, session);
		}
	}

	@Override
	public void doClone(PsiElement element) {
		return;
	}
	
	private void copyFiles(PsiElement[] elements, VirtualFile targetDir, ClSession session) {
		// Runs modally with a cancel button. The indicator is fetched inside the task so that
		// doCopyFile can check for cancellation.
		ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
			ProgressIndicator progressIndicator = CoreProgressManager.getInstance().getProgressIndicator();
			
			for (PsiElement element : elements) {
				VirtualFile file = element instanceof PsiDirectory
						? ((PsiDirectory) element).getVirtualFile()
						: ((PsiFile) element).getVirtualFile();
				// Each element is copied under its own name. The write runs on the UI thread and
				// is waited for before the next element starts.
				if (file instanceof SessionVirtualFile) {
					UIUtils.writeInUISync(() -> {
						doCopyFile(file, file.getName(), targetDir, session.project, progressIndicator);
					});
				}
			}
		}, "Copying...", true, session.project);
	}
	
	private void copyFile(PsiElement element, VirtualFile targetDir, String newName, ClSession session) {
		ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
			ProgressIndicator progressIndicator = CoreProgressManager.getInstance().getProgressIndicator();
			
			VirtualFile file = element instanceof PsiDirectory
					? ((PsiDirectory) element).getVirtualFile()
					: ((PsiFile) element).getVirtualFile();
			if (file instanceof SessionVirtualFile) {
				UIUtils.writeInUISync(() -> {
					doCopyFile(file, newName, targetDir, session.project, progressIndicator);
				});
			}
		}, "Copying...", true, session.project);
	}
	
	private String showCopyDialog(PsiElement element, PsiDirectory targetDir) {
		VirtualFile file = element instanceof PsiDirectory ? ((PsiDirectory) element).getVirtualFile()
				: ((PsiFile) element).getVirtualFile();
		if (file instanceof SessionVirtualFile) {
			ClSession session = ClSessionManager.getInstance().getFor(file).orElse(null);
			if (session == null) {
				return null;
			}
			
			CopyFilesOrDirectoriesDialog dialog = new CopyFilesOrDirectoriesDialog(new PsiElement[] { element }, targetDir, session.project, true);
			// The dialog's new name is read only when the user confirms; cancelling falls through
			// to null.
			if (dialog.showAndGet()) {
				return dialog.getNewName();
			}
		}
		
		return null;
	}
	
	private void doCopyFile(VirtualFile file, String newName, VirtualFile targetDir, Project project, ProgressIndicator progressIndicator) {
		// Runs before every file and directory, so cancelling throws and stops the recursion
		// between entries.
		progressIndicator.checkCanceled();
		
		String name = newName != null ? newName : file.getName();
		if (file.isDirectory()) {
			// Directories are merged: an existing child with that name is reused, otherwise one is
			// created, and the children are copied into it under their own names.
			VirtualFile newTargetDir = getChildDirectory(name, targetDir, project);
			VirtualFile[] children = file.getChildren();
			for (VirtualFile child : children) {
				doCopyFile(child, child.getName(), newTargetDir, project, progressIndicator);
			}
		} else {
			// A file whose name already exists in the target is skipped, not overwritten, so
			// copying a.txt into a folder that already holds a.txt leaves that folder unchanged.
			if (!existsInDirectory(name, targetDir)) {
				executeInCommand("Create file", project, () -> {
					SessionFileSystem.getInstance().copyFile(this, file, targetDir, name);
				});
			}
		}
	}
	
	private VirtualFile getChildDirectory(String name, VirtualFile targetDir, Project project) {
		// AtomicReference lets the lambda run by executeInCommand hand back the created directory.
		final AtomicReference<VirtualFile> newTargetDir = new AtomicReference<>();
		if (existsInDirectory(name, targetDir)) {
			// The existing child is resolved by joining the target path and the name with a slash,
			// then looking that path up in the session file system.
			String childPath = targetDir.getPath() + "/" + name;
			newTargetDir.set(SessionFileSystem.getInstance().findFileByPath(childPath));
		} else {
			executeInCommand("Create directory", project, () -> {
				newTargetDir.set(SessionFileSystem.getInstance().createChildDirectory(this, targetDir, name));
			});
		}
		
		return newTargetDir.get();
	}
	
	private boolean existsInDirectory(String name, VirtualFile directory) {
		// Compares exact names against the direct children only.
		return Arrays.stream(directory.getChildren()).anyMatch(child -> child.getName().equals(name));
	}
	
	/**
	 * Wraps the change in a named command and a write action. An IOException is logged rather than
	 * thrown, so the remaining entries are still copied.
	 */
	private void executeInCommand(String command, Project project, IORunnable runnable) {
		CommandProcessor.getInstance().executeCommand(project, () -> {
			ApplicationManager.getApplication().runWriteAction(() -> {
				try {
					runnable.run();
				} catch (IOException e) {
					CodeTogetherCore.log(e);
				}
			});
		}, command, null);
	}
	
}
