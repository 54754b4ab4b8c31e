// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

/** A text editor of a file: an Editor on the file's document (an empty read-only one if it has none). */
public class TextEditorImpl extends UserDataHolderBase implements TextEditor {
	private final Project project;
	private final VirtualFile file;
	private final Editor editor;
	/**
	 * No property change is ever fired in this stub, so listeners added here never hear anything,
	 * unlike the platform's text editor, which tells them when the modified state changes.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	public TextEditorImpl(Project project, VirtualFile file) {
		this.project = project;
		this.file = file;
		Document document = FileDocumentManager.getInstance().getDocument(file);
		if (document == null) {
			document = new DocumentImpl("");
			document.setReadOnly(true);
		}
		this.editor = EditorFactory.getInstance().createEditor(document, project, file, false);
	}

	@Override
	public Editor getEditor() {
		return editor;
	}

	@Override
	public VirtualFile getFile() {
		return file;
	}

	@Override
	public JComponent getComponent() {
		return editor.getComponent();
	}

	@Override
	public JComponent getPreferredFocusedComponent() {
		return editor.getContentComponent();
	}

	@Override
	public String getName() {
		return "Text";
	}

	@Override
	public boolean isModified() {
		return FileDocumentManager.getInstance().isDocumentUnsaved(editor.getDocument());
	}

	@Override
	public boolean isValid() {
		return file.isValid() && !editor.isDisposed();
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/** The caret position of this editor. */
	@Override
	public FileEditorLocation getCurrentLocation() {
		return new Location(editor.getCaretModel().getLogicalPosition());
	}

	private final class Location implements FileEditorLocation {
		private final LogicalPosition position;

		Location(LogicalPosition position) {
			this.position = position;
		}

		@Override
		public FileEditor getEditor() {
			return TextEditorImpl.this;
		}

		@Override
		public int compareTo(FileEditorLocation o) {
			return o instanceof Location ? position.compareTo(((Location) o).position) : 0;
		}

		@Override
		public String toString() {
			return position.toString();
		}
	}

	/** The structure view of the file's type, as StructureViewBuilder.PROVIDER gives it. */
	@Override
	public StructureViewBuilder getStructureViewBuilder() {
		return file.isValid() ? StructureViewBuilder.PROVIDER.getStructureViewBuilder(file.getFileType(), file, project)
				: null;
	}

	@Override
	public void dispose() {
		EditorFactory.getInstance().releaseEditor(editor);
	}

	@Override
	public String toString() {
		return "TextEditor[" + file.getPath() + "]";
	}
}
