// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
	private final VirtualFile file;
	private final String fileName;
	private final VirtualFile parent;
	private final Object requestor;
	private final long oldModificationStamp;
	private final long newModificationStamp;
	private final boolean fromRefresh;

	public VirtualFileEvent(Object requestor, VirtualFile file, VirtualFile parent, long oldModificationStamp,
			long newModificationStamp, boolean fromRefresh) {
		super(file);
		this.requestor = requestor;
		this.file = file;
		this.fileName = file.getName();
		this.parent = parent;
		this.oldModificationStamp = oldModificationStamp;
		this.newModificationStamp = newModificationStamp;
		this.fromRefresh = fromRefresh;
	}

	public VirtualFile getFile() {
		return file;
	}

	public String getFileName() {
		return fileName;
	}

	public VirtualFile getParent() {
		return parent;
	}

	public Object getRequestor() {
		return requestor;
	}

	public long getOldModificationStamp() {
		return oldModificationStamp;
	}

	public long getNewModificationStamp() {
		return newModificationStamp;
	}

	/** True when the change was made by saving a document. */
	public boolean isFromSave() {
		return requestor instanceof SavingRequestor;
	}

	/** True when the change was found by a refresh of the file system (made outside it). */
	public boolean isFromRefresh() {
		return fromRefresh;
	}
}
