// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

/**
 * Reads the path at construction, so getPath keeps the path from before a rename; the name and
 * values are stored as given.
 */
public class VFilePropertyChangeEvent extends VFileEvent {
	private final VirtualFile file;
	private final String propertyName;
	private final Object oldValue;
	private final Object newValue;
	private final String oldPath;

	public VFilePropertyChangeEvent(Object requestor, VirtualFile file, String propertyName, Object oldValue,
			Object newValue, boolean isFromRefresh) {
		super(requestor, isFromRefresh);
		this.file = file;
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.oldPath = file.getPath();
	}

	@Override
	public VirtualFile getFile() {
		return file;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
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
		return file.isValid();
	}
}
