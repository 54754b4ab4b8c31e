// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
	private final VirtualFile oldParent;
	private final VirtualFile newParent;

	public VirtualFileMoveEvent(Object requestor, VirtualFile file, VirtualFile oldParent, VirtualFile newParent) {
		super(requestor, file, newParent, 0, 0, false);
		this.oldParent = oldParent;
		this.newParent = newParent;
	}

	public VirtualFile getOldParent() {
		return oldParent;
	}

	public VirtualFile getNewParent() {
		return newParent;
	}
}
