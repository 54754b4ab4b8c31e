// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Provides text editors for files that are not directories and not of a binary file type. */
public class TextEditorProvider implements FileEditorProvider {
	private static final TextEditorProvider INSTANCE = new TextEditorProvider();

	protected TextEditorProvider() {
	}

	public static TextEditorProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean accept(Project project, VirtualFile file) {
		return file.isValid() && !file.isDirectory() && !file.getFileType().isBinary();
	}

	@Override
	public FileEditor createEditor(Project project, VirtualFile file) {
		return new TextEditorImpl(project, file);
	}

	@Override
	public String getEditorTypeId() {
		return "text-editor";
	}

	@Override
	public FileEditorPolicy getPolicy() {
		return FileEditorPolicy.NONE;
	}
}
