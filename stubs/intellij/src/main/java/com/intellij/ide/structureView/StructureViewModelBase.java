// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.Sorter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A model over a file, an optional editor and a root element. */
public class StructureViewModelBase implements StructureViewModel {
	private final PsiFile psiFile;
	private final Editor editor;
	private final StructureViewTreeElement root;
	// kept as set: the plain view neither selects the caret's element nor sorts
	private Class<?>[] suitableClasses = new Class<?>[0];
	private Sorter[] sorters = new Sorter[0];

	public StructureViewModelBase(@NotNull PsiFile psiFile, @Nullable Editor editor, @NotNull StructureViewTreeElement root) {
		this.psiFile = psiFile;
		this.editor = editor;
		this.root = root;
	}

	/** The element classes the view may select for the caret. */
	public @NotNull StructureViewModelBase withSuitableClasses(@NotNull Class<?>... classes) {
		suitableClasses = classes;
		return this;
	}

	public @NotNull StructureViewModelBase withSorters(@NotNull Sorter... sorters) {
		this.sorters = sorters;
		return this;
	}

	protected @NotNull PsiFile getPsiFile() {
		return psiFile;
	}

	protected @Nullable Editor getEditor() {
		return editor;
	}

	@Override
	public @NotNull StructureViewTreeElement getRoot() {
		return root;
	}

	@Override
	public @Nullable Object getCurrentEditorElement() {
		// Always null in this stub; the platform returns the suitable element at the editor's
		// caret.
		return null;
	}
}
