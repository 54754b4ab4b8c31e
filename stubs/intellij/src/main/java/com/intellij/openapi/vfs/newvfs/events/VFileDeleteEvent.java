// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class VFileDeleteEvent extends VFileEvent {
	private final VirtualFile file;
	private final String path;

	public VFileDeleteEvent(Object requestor, VirtualFile file, boolean isFromRefresh) {
		super(requestor, isFromRefresh);
		this.file = file;
		this.path = file.getPath();
	}

	@Override
	public VirtualFile getFile() {
		return file;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public VirtualFileSystem getFileSystem() {
		return file.getFileSystem();
	}

	@Override
	public boolean isValid() {
		return file.isValid();
	}
}
