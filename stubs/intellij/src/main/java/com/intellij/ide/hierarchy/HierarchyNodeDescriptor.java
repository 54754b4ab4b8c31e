// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.util.CompositeAppearance;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A node of a hierarchy tree: an element, its shown text and its cached children. */
public abstract class HierarchyNodeDescriptor extends NodeDescriptor {
	protected CompositeAppearance myHighlightedText = new CompositeAppearance();
	protected final boolean myIsBase;
	private final PsiElement element;
	private Object[] cachedChildren;

	protected HierarchyNodeDescriptor(@NotNull Project project, @Nullable NodeDescriptor parentDescriptor,
			@NotNull PsiElement element, boolean isBase) {
		super(project, parentDescriptor);
		this.element = element;
		this.myIsBase = isBase;
	}

	public @Nullable PsiElement getPsiElement() {
		return element;
	}

	@Override
	public @Nullable Object getElement() {
		return element;
	}

	public @Nullable Object[] getCachedChildren() {
		return cachedChildren;
	}

	public void setCachedChildren(@Nullable Object[] cachedChildren) {
		this.cachedChildren = cachedChildren;
	}

	/** Takes the shown text from the highlighted text; true when it changed. */
	@Override
	public boolean update() {
		String old = myName;
		myName = myHighlightedText.getText();
		return !java.util.Objects.equals(old, myName);
	}

	/** The (grey) attributes of package and usage-count notes. */
	public static @NotNull TextAttributes getPackageNameAttributes() {
		return new TextAttributes(Color.GRAY, null, null, null, Font.PLAIN);
	}

	/** The named element (or else the file) that encloses the element, the element itself included. */
	public static @Nullable PsiElement getEnclosingElement(@Nullable PsiElement element) {
		for (PsiElement e = element; e != null; e = e.getParent()) {
			if (e instanceof PsiNamedElement || e instanceof PsiFile) {
				return e;
			}
		}
		return null;
	}
}
