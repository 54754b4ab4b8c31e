// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The host's structure view of its own (local) files is not rebuilt: it answers from the text, one node per declaration
// that PsiFileImpl finds, under the file's node.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TextStructureViewBuilder extends TreeBasedStructureViewBuilder {
	private final PsiFileImpl file;

	TextStructureViewBuilder(PsiFileImpl file) {
		this.file = file;
	}

	@Override
	public @NotNull StructureViewModel createStructureViewModel(@Nullable Editor editor) {
		return new StructureViewModelBase(file, editor, new Node(file.getName(), file, file.declarations().stream()
				.map(d -> new Node(d.getName(), d, new TreeElement[0])).toArray(TreeElement[]::new)));
	}

	private static final class Node implements StructureViewTreeElement, ItemPresentation {
		private final String name;
		private final NavigatablePsiElement value;
		private final TreeElement[] children;

		Node(String name, Object value, TreeElement[] children) {
			this.name = name;
			this.value = value instanceof NavigatablePsiElement ? (NavigatablePsiElement) value : null;
			this.children = children;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public @NotNull ItemPresentation getPresentation() {
			return this;
		}

		@Override
		public @NotNull TreeElement[] getChildren() {
			return children;
		}

		@Override
		public String getPresentableText() {
			return name;
		}

		@Override
		public Icon getIcon(boolean unused) {
			return null;
		}
	}
}
