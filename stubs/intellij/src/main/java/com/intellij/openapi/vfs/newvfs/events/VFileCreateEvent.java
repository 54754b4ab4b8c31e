// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

/**
 * Creation of a child. The plug-in builds it by reflection with exactly this eight-argument
 * constructor (there is no ChildInfo class in this stand-in), so keep the signature.
 */
public class VFileCreateEvent extends VFileEvent {
	private final VirtualFile parent;
	private final String childName;
	private final boolean directory;

	/**
	 * The attributes, symlink target and empty-directory flag are dropped; the platform's event
	 * keeps them.
	 */
	public VFileCreateEvent(Object requestor, VirtualFile parent, String childName, boolean isDirectory,
			FileAttributes attributes, String symlinkTarget, boolean isFromRefresh, boolean isEmptyDirectory) {
		super(requestor, isFromRefresh);
		this.parent = parent;
		this.childName = childName;
		this.directory = isDirectory;
	}

	public VirtualFile getParent() {
		return parent;
	}

	public boolean isDirectory() {
		return directory;
	}

	/** The created child, looked up in the parent; null before it exists. */
	@Override
	public VirtualFile getFile() {
		return parent.isValid() ? parent.findChild(childName) : null;
	}

	@Override
	public String getPath() {
		return parent.getPath() + "/" + childName;
	}

	@Override
	public VirtualFileSystem getFileSystem() {
		return parent.getFileSystem();
	}

	/** Valid while the parent exists and has no child of that name yet. */
	@Override
	public boolean isValid() {
		return parent.isValid() && parent.findChild(childName) == null;
	}
}
