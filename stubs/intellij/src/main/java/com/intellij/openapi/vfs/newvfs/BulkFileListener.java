// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.util.List;

/** Listener of the application's VirtualFileManager.VFS_CHANGES topic: events before and after they are applied. */
public interface BulkFileListener {
	default void before(List<? extends VFileEvent> events) {
	}

	default void after(List<? extends VFileEvent> events) {
	}
}
