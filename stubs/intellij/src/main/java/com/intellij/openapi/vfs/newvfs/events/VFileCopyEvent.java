// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileCopyEvent extends VFileEvent {
	private final VirtualFile file;
	private final VirtualFile newParent;
	private final String newChildName;

	public VFileCopyEvent(Object requestor, VirtualFile original, VirtualFile newParent, String newChildName) {
		super(requestor, false);
		this.file = original;
		this.newParent = newParent;
		this.newChildName = newChildName;
	}

	/** The original file. */
	@Override
	public VirtualFile getFile() {
		return file;
	}

	public VirtualFile getNewParent() {
		return newParent;
	}

	/** The copy, once it exists. */
	public VirtualFile findCreatedFile() {
		return newParent.isValid() ? newParent.findChild(newChildName) : null;
	}

	@Override
	public String getPath() {
		return newParent.getPath() + "/" + newChildName;
	}

	@Override
	public VirtualFileSystem getFileSystem() {
		return file.getFileSystem();
	}

	@Override
	public boolean isValid() {
		return file.isValid() && newParent.isValid() && newParent.findChild(newChildName) == null;
	}
}
