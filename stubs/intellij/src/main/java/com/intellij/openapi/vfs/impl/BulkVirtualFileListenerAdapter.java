// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;

import java.util.List;

/**
 * Turns bulk VFS events into VirtualFileListener callbacks, for the events of one file system
 * (or of all when the file system is null). A copy is reported as fileCreated of the new file.
 */
public class BulkVirtualFileListenerAdapter implements BulkFileListener {
	private final VirtualFileListener listener;
	private final VirtualFileSystem fileSystem;

	public BulkVirtualFileListenerAdapter(VirtualFileListener listener) {
		this(listener, null);
	}

	public BulkVirtualFileListenerAdapter(VirtualFileListener listener, VirtualFileSystem fileSystem) {
		this.listener = listener;
		this.fileSystem = fileSystem;
	}

	@Override
	public void before(List<? extends VFileEvent> events) {
		for (VFileEvent event : events) {
			if (!matches(event)) {
				continue;
			}
			if (event instanceof VFileContentChangeEvent) {
				VFileContentChangeEvent e = (VFileContentChangeEvent) event;
				listener.beforeContentsChange(new VirtualFileEvent(e.getRequestor(), e.getFile(), e.getFile().getParent(),
						e.getOldModificationStamp(), e.getModificationStamp(), e.isFromRefresh()));
			} else if (event instanceof VFileDeleteEvent) {
				listener.beforeFileDeletion(fileEvent(event, event.getFile()));
			} else if (event instanceof VFileMoveEvent) {
				VFileMoveEvent e = (VFileMoveEvent) event;
				listener.beforeFileMovement(
						new VirtualFileMoveEvent(e.getRequestor(), e.getFile(), e.getOldParent(), e.getNewParent()));
			} else if (event instanceof VFilePropertyChangeEvent) {
				listener.beforePropertyChange(propertyEvent((VFilePropertyChangeEvent) event));
			}
		}
	}

	@Override
	public void after(List<? extends VFileEvent> events) {
		for (VFileEvent event : events) {
			if (!matches(event)) {
				continue;
			}
			if (event instanceof VFileContentChangeEvent) {
				VFileContentChangeEvent e = (VFileContentChangeEvent) event;
				listener.contentsChanged(new VirtualFileEvent(e.getRequestor(), e.getFile(), e.getFile().getParent(),
						e.getOldModificationStamp(), e.getModificationStamp(), e.isFromRefresh()));
			} else if (event instanceof VFileCreateEvent) {
				VirtualFile created = event.getFile();
				if (created != null) {
					listener.fileCreated(fileEvent(event, created));
				}
			} else if (event instanceof VFileCopyEvent) {
				// The platform reports a copy through the listener's separate fileCopied callback
				// with a VirtualFileCopyEvent, whose default forwards to fileCreated. This stub's
				// listener has no fileCopied, so the copy goes straight to fileCreated.
				VirtualFile created = ((VFileCopyEvent) event).findCreatedFile();
				if (created != null) {
					listener.fileCreated(fileEvent(event, created));
				}
			} else if (event instanceof VFileDeleteEvent) {
				listener.fileDeleted(fileEvent(event, event.getFile()));
			} else if (event instanceof VFileMoveEvent) {
				VFileMoveEvent e = (VFileMoveEvent) event;
				listener.fileMoved(new VirtualFileMoveEvent(e.getRequestor(), e.getFile(), e.getOldParent(), e.getNewParent()));
			} else if (event instanceof VFilePropertyChangeEvent) {
				listener.propertyChanged(propertyEvent((VFilePropertyChangeEvent) event));
			}
		}
	}

	private boolean matches(VFileEvent event) {
		return fileSystem == null || event.getFileSystem() == fileSystem;
	}

	private static VirtualFileEvent fileEvent(VFileEvent event, VirtualFile file) {
		return new VirtualFileEvent(event.getRequestor(), file, file.getParent(), 0, file.getModificationStamp(),
				event.isFromRefresh());
	}

	private static VirtualFilePropertyEvent propertyEvent(VFilePropertyChangeEvent e) {
		return new VirtualFilePropertyEvent(e.getRequestor(), e.getFile(), e.getPropertyName(), e.getOldValue(),
				e.getNewValue(), e.isFromRefresh());
	}
}
