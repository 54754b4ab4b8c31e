// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

import java.io.IOException;

/** A file system named by its protocol; registered in {@link VirtualFileManager}. */
public abstract class VirtualFileSystem {
	protected VirtualFileSystem() {
	}

	public abstract String getProtocol();

	public abstract VirtualFile findFileByPath(String path);

	public abstract void refresh(boolean asynchronous);

	public abstract VirtualFile refreshAndFindFileByPath(String path);

	public abstract void addVirtualFileListener(VirtualFileListener listener);

	public abstract void removeVirtualFileListener(VirtualFileListener listener);

	public abstract void deleteFile(Object requestor, VirtualFile file) throws IOException;

	public abstract void moveFile(Object requestor, VirtualFile file, VirtualFile newParent) throws IOException;

	public abstract void renameFile(Object requestor, VirtualFile file, String newName) throws IOException;

	public abstract VirtualFile createChildFile(Object requestor, VirtualFile parent, String file) throws IOException;

	public abstract VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String dir) throws IOException;

	public abstract VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile newParent, String copyName)
			throws IOException;

	public abstract boolean isReadOnly();
}
