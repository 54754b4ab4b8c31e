// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

import java.util.EventListener;

/** Project topic listener: files opened and closed in the FileEditorManager, and tab selection changes. */
public interface FileEditorManagerListener extends EventListener {
	Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>("file editor events",
			FileEditorManagerListener.class);

	default void fileOpened(FileEditorManager source, VirtualFile file) {
	}

	default void fileClosed(FileEditorManager source, VirtualFile file) {
	}

	default void selectionChanged(FileEditorManagerEvent event) {
	}

	/** Project topic listener told before a file is opened or closed. */
	interface Before extends EventListener {
		Topic<Before> FILE_EDITOR_MANAGER = new Topic<>("file editor before events", Before.class);

		default void beforeFileOpened(FileEditorManager source, VirtualFile file) {
		}

		default void beforeFileClosed(FileEditorManager source, VirtualFile file) {
		}
	}
}
