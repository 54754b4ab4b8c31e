// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/** An editor of a file, shown in a tab of the FileEditorManager. */
public interface FileEditor extends UserDataHolder, Disposable {
	JComponent getComponent();

	JComponent getPreferredFocusedComponent();

	String getName();

	default void setState(FileEditorState state) {
	}

	boolean isModified();

	boolean isValid();

	default void selectNotify() {
	}

	default void deselectNotify() {
	}

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	default FileEditorLocation getCurrentLocation() {
		return null;
	}

	default BackgroundEditorHighlighter getBackgroundHighlighter() {
		return null;
	}

	default StructureViewBuilder getStructureViewBuilder() {
		return null;
	}

	default VirtualFile getFile() {
		return null;
	}
}
