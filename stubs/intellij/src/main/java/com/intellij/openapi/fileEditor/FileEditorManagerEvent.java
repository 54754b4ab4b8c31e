// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.EventObject;

/** A change of the selected file tab. */
public class FileEditorManagerEvent extends EventObject {
	private final VirtualFile oldFile;
	private final FileEditor oldEditor;
	private final VirtualFile newFile;
	private final FileEditor newEditor;

	public FileEditorManagerEvent(FileEditorManager source, VirtualFile oldFile, FileEditor oldEditor,
			VirtualFile newFile, FileEditor newEditor) {
		super(source);
		this.oldFile = oldFile;
		this.oldEditor = oldEditor;
		this.newFile = newFile;
		this.newEditor = newEditor;
	}

	public FileEditorManager getManager() {
		return (FileEditorManager) getSource();
	}

	public VirtualFile getOldFile() {
		return oldFile;
	}

	public FileEditor getOldEditor() {
		return oldEditor;
	}

	public VirtualFile getNewFile() {
		return newFile;
	}

	public FileEditor getNewEditor() {
		return newEditor;
	}
}
