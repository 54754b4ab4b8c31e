// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** A file to open, with an optional offset or line/column to move the caret to. */
public class OpenFileDescriptor {
	private final Project project;
	private final VirtualFile file;
	private final int offset;
	private final int line;
	private final int column;

	public OpenFileDescriptor(Project project, VirtualFile file) {
		this(project, file, -1, -1, -1);
	}

	public OpenFileDescriptor(Project project, VirtualFile file, int offset) {
		this(project, file, offset, -1, -1);
	}

	public OpenFileDescriptor(Project project, VirtualFile file, int line, int column) {
		this(project, file, -1, line, column);
	}

	private OpenFileDescriptor(Project project, VirtualFile file, int offset, int line, int column) {
		this.project = project;
		this.file = file;
		this.offset = offset;
		this.line = line;
		this.column = column;
	}

	public Project getProject() {
		return project;
	}

	public VirtualFile getFile() {
		return file;
	}

	/** The offset to go to, or -1. */
	public int getOffset() {
		return offset;
	}

	/** The line to go to, or -1. */
	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public boolean canNavigate() {
		return file != null && file.isValid();
	}

	public void navigate(boolean requestFocus) {
		FileEditorManager.getInstance(project).openEditor(this, requestFocus);
	}
}
