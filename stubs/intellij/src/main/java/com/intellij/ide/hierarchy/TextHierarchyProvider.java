// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The host's own call and type hierarchies, answered from a file's text (PsiFileImpl): a word referring to a declaration
// is a call made by the declaration before it; the callers of a declaration are those enclosing the calls to it, its
// callees the declarations its own calls refer to. The supertypes of a declaration are the declarations its header
// names after `extends` or `implements` (up to its `{`), its subtypes those naming it so.
package com.intellij.ide.hierarchy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.PsiFileImpl;

public final class TextHierarchyProvider implements HierarchyProvider {
	static final TextHierarchyProvider INSTANCE = new TextHierarchyProvider();

	@Override
	public PsiElement getTarget(@NotNull DataContext dataContext) {
		return null;
	}

	@Override
	public @NotNull HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
		return new HierarchyBrowserBaseEx(target.getProject(), target) {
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
				return new Tree(typeName, new Node(null, element, List.of()));
			}
		};
	}

	@Override
	public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
	}

	/** The view's children of a node's declaration: callers or callees (one node per declaration, with the calls' words), supertypes or subtypes. */
	private static final class Tree extends HierarchyTreeStructure {
		private final String type;

		Tree(String type, Node base) {
			super(base.getPsiElement().getProject(), base);
			this.type = type;
		}

		@Override
		protected @NotNull Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
			PsiElement base = descriptor.getPsiElement();
			PsiFileImpl file = (PsiFileImpl) base.getContainingFile();
			boolean callers = type.startsWith("Callers");
			if (!callers && !type.startsWith("Callees")) {
				List<? extends PsiElement> types = type.startsWith("Supertypes") ? supertypes(base) : file.declarations().stream()
						.filter(d -> supertypes(d).stream().anyMatch(s -> s.getTextOffset() == base.getTextOffset())).collect(Collectors.toList());
				return types.stream().map(t -> new Node(descriptor, t, List.of())).toArray();
			}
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
			return nodes.keySet().stream().map(k -> new Node(descriptor, nodes.get(k), calls.get(k))).toArray();
		}

		private static List<PsiElement> supertypes(PsiElement type) {
			List<PsiElement> found = new ArrayList<>();
			boolean named = false;
			for (PsiElement e = type.getNextSibling(); e != null && !e.getText().equals("{"); e = e.getNextSibling()) {
				named |= e.getText().equals("extends") || e.getText().equals("implements");
				PsiReference reference = named ? type.getContainingFile().findReferenceAt(e.getTextOffset()) : null;
				if (reference != null) {
					found.add(reference.resolve());
				}
			}
			return found;
		}
	}

	/** A declaration in the hierarchy, with the words of its calls. */
	public static final class Node extends HierarchyNodeDescriptor {
		private final int myUsageCount;
		private final List<PsiElement> myReferences;

		Node(HierarchyNodeDescriptor parent, PsiElement declaration, List<PsiElement> calls) {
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
