// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The host's own call hierarchy, answered from a file's text (PsiFileImpl): a word referring to a declaration is a call
// made by the declaration before it; the callers of a declaration are those enclosing the calls to it, its callees
// the declarations its own calls refer to.
package com.intellij.ide.hierarchy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PsiFileImpl;

public final class TextCallHierarchyProvider implements HierarchyProvider {
	static final TextCallHierarchyProvider INSTANCE = new TextCallHierarchyProvider();

	@Override
	public PsiElement getTarget(@NotNull DataContext dataContext) {
		return null;
	}

	@Override
	public @NotNull HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
		return new CallHierarchyBrowserBase(target.getProject(), target) {
			@Override
			protected void createTrees(@NotNull Map<String, JTree> trees) {
			}

			@Override
			protected String getContentDisplayName(@NotNull String typeName, @NotNull PsiElement element) {
				return typeName;
			}

			@Override
			protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
				return descriptor.getPsiElement();
			}

			@Override
			protected JPanel createLegendPanel() {
				return null;
			}

			@Override
			protected boolean isApplicableElement(@NotNull PsiElement element) {
				return true;
			}

			@Override
			protected Comparator<?> getComparator() {
				return null;
			}

			@Override
			protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement element) {
				return new Calls(typeName.startsWith("Callers"), new Call(null, element, List.of()));
			}
		};
	}

	@Override
	public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
	}

	/** The callers (or callees) of a node's declaration, one node per declaration with the calls' words. */
	private static final class Calls extends HierarchyTreeStructure {
		private final boolean callers;

		Calls(boolean callers, Call base) {
			super(base.getPsiElement().getProject(), base);
			this.callers = callers;
		}

		@Override
		protected @NotNull Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
			PsiElement base = descriptor.getPsiElement();
			PsiFileImpl file = (PsiFileImpl) base.getContainingFile();
			Map<Integer, PsiElement> nodes = new LinkedHashMap<>();
			Map<Integer, List<PsiElement>> calls = new LinkedHashMap<>();
			for (PsiElement word : file.getChildren()) {
				int at = word.getTextOffset();
				PsiReference reference = file.findReferenceAt(at);
				PsiElement in = file.declarations().stream().filter(d -> d.getTextOffset() < at).reduce((a, b) -> b).orElse(null);
				if (reference == null || in == null || reference.resolve().getTextOffset() == at) {
					continue;
				}
				PsiElement node = callers ? reference.resolve().getTextOffset() == base.getTextOffset() ? in : null
						: in.getTextOffset() == base.getTextOffset() ? reference.resolve() : null;
				if (node != null) {
					nodes.putIfAbsent(node.getTextOffset(), node);
					calls.computeIfAbsent(node.getTextOffset(), k -> new ArrayList<>()).add(word);
				}
			}
			return nodes.keySet().stream().map(k -> new Call(descriptor, nodes.get(k), calls.get(k))).toArray();
		}
	}

	/** A declaration in the hierarchy with the words of its calls. */
	public static final class Call extends HierarchyNodeDescriptor {
		private final int myUsageCount;
		private final List<PsiElement> myReferences;

		Call(HierarchyNodeDescriptor parent, PsiElement declaration, List<PsiElement> calls) {
			super(declaration.getProject(), parent, declaration, parent == null);
			myUsageCount = calls.size();
			myReferences = calls;
		}

		/** A node's element is already the declaration enclosing its calls. */
		public static PsiElement getEnclosingElement(PsiElement element) {
			return element;
		}
	}
}
