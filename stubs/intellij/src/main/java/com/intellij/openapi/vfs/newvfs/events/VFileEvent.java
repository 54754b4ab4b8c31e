// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.SavingRequestor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

/** One change of the virtual file system, sent before and after it is applied. */
public abstract class VFileEvent {
	private final Object requestor;
	private final boolean fromRefresh;

	protected VFileEvent(Object requestor, boolean fromRefresh) {
		this.requestor = requestor;
		this.fromRefresh = fromRefresh;
	}

	public Object getRequestor() {
		return requestor;
	}

	public boolean isFromRefresh() {
		return fromRefresh;
	}

	public boolean isFromSave() {
		return requestor instanceof SavingRequestor;
	}

	/** The file the event is about (for a create event: the new file once it exists). */
	public abstract VirtualFile getFile();

	public abstract String getPath();

	public abstract VirtualFileSystem getFileSystem();

	/** False when the change can no longer be applied (e.g. the file is gone or already exists). */
	public abstract boolean isValid();

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getPath() + "]";
	}
}
