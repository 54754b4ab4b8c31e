// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.structureView;

import com.intellij.ide.structureView.newStructureView.StructureViewComponent;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StructureViewFactory {
	public static @NotNull StructureViewFactory getInstance(@NotNull Project project) {
		return project.getService(StructureViewFactory.class);
	}

	public @NotNull StructureView createStructureView(@Nullable FileEditor fileEditor, @NotNull StructureViewModel model,
			@NotNull Project project, boolean showRootNode) {
		return new StructureViewComponent(fileEditor, model, project, showRootNode);
	}
}
