// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

/**
 * Reads the old parent and path at construction, so getPath keeps the path from before the move.
 */
public class VFileMoveEvent extends VFileEvent {
	private final VirtualFile file;
	private final VirtualFile oldParent;
	private final VirtualFile newParent;
	private final String oldPath;

	public VFileMoveEvent(Object requestor, VirtualFile file, VirtualFile newParent) {
		super(requestor, false);
		this.file = file;
		this.oldParent = file.getParent();
		this.newParent = newParent;
		this.oldPath = file.getPath();
	}

	@Override
	public VirtualFile getFile() {
		return file;
	}

	public VirtualFile getOldParent() {
		return oldParent;
	}

	public VirtualFile getNewParent() {
		return newParent;
	}

	@Override
	public String getPath() {
		return oldPath;
	}

	@Override
	public VirtualFileSystem getFileSystem() {
		return file.getFileSystem();
	}

	@Override
	public boolean isValid() {
		return file.isValid() && newParent.isValid();
	}
}
