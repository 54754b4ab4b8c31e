// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A builder whose view is a tree over a StructureViewModel. */
public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
	public abstract @NotNull StructureViewModel createStructureViewModel(@Nullable Editor editor);

	@Override
	public @NotNull StructureView createStructureView(@Nullable FileEditor fileEditor, @NotNull Project project) {
		Editor editor = fileEditor instanceof TextEditor ? ((TextEditor) fileEditor).getEditor() : null;
		return StructureViewFactory.getInstance(project).createStructureView(fileEditor, createStructureViewModel(editor), project,
				isRootNodeShown());
	}

	public boolean isRootNodeShown() {
		return true;
	}
}
