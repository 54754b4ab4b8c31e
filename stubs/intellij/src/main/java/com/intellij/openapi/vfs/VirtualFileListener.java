// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

import java.util.EventListener;

/** Callbacks for changes of files made through a file system; every method does nothing by default. */
public interface VirtualFileListener extends EventListener {
	/**
	 * Lacks the platform's fileCopied, which defaults to fileCreated.
	 */
	default void propertyChanged(VirtualFilePropertyEvent event) {
	}

	default void contentsChanged(VirtualFileEvent event) {
	}

	default void fileCreated(VirtualFileEvent event) {
	}

	default void fileDeleted(VirtualFileEvent event) {
	}

	default void fileMoved(VirtualFileMoveEvent event) {
	}

	default void beforePropertyChange(VirtualFilePropertyEvent event) {
	}

	default void beforeContentsChange(VirtualFileEvent event) {
	}

	default void beforeFileDeletion(VirtualFileEvent event) {
	}

	default void beforeFileMovement(VirtualFileMoveEvent event) {
	}
}
