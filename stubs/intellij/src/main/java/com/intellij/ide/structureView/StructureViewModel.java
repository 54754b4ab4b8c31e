// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.structureView;

import com.intellij.openapi.Disposable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The content of a structure view: a root element and the element at the editor's caret. */
public interface StructureViewModel extends Disposable {
	@NotNull
	StructureViewTreeElement getRoot();

	@Nullable
	Object getCurrentEditorElement();

	@Override
	default void dispose() {
	}

	/** Says which nodes always show an expand mark or never have children. */
	interface ElementInfoProvider extends StructureViewModel {
		boolean isAlwaysShowsPlus(StructureViewTreeElement element);

		boolean isAlwaysLeaf(StructureViewTreeElement element);
	}
}
