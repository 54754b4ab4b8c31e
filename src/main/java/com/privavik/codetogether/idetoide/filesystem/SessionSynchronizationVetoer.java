package com.privavik.codetogether.idetoide.filesystem;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileDocumentSynchronizationVetoer;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Notifies session files when their document is about to be saved,
 * without vetoing the save itself.
 */

public class SessionSynchronizationVetoer extends FileDocumentSynchronizationVetoer {

	/**
	 * Tells a session file that it is about to be saved, then defers to the default decision, so
	 * the save is never vetoed here.
	 */
	@Override
	public boolean maySaveDocument(@NotNull Document document, boolean isSaveExplicit) {
		VirtualFile file = FileDocumentManager.getInstance().getFile(document);
		if (file instanceof SessionVirtualFile) {
			((SessionVirtualFile) file).saving();
		}
		return super.maySaveDocument(document, isSaveExplicit);
	}

}
