// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileContentChangeEvent extends VFileEvent {
	private final VirtualFile file;
	private final long oldModificationStamp;
	private final long newModificationStamp;

	public VFileContentChangeEvent(Object requestor, VirtualFile file, long oldModificationStamp,
			long newModificationStamp, boolean isFromRefresh) {
		super(requestor, isFromRefresh);
		this.file = file;
		this.oldModificationStamp = oldModificationStamp;
		this.newModificationStamp = newModificationStamp;
	}

	@Override
	public VirtualFile getFile() {
		return file;
	}

	public long getOldModificationStamp() {
		return oldModificationStamp;
	}

	public long getModificationStamp() {
		return newModificationStamp;
	}

	@Override
	public String getPath() {
		return file.getPath();
	}

	@Override
	public VirtualFileSystem getFileSystem() {
		return file.getFileSystem();
	}

	/**
	 * Checks only that the file is still valid, unlike the platform, which also requires the
	 * file's modification stamp to still equal the old stamp.
	 */
	@Override
	public boolean isValid() {
		return file.isValid();
	}
}
