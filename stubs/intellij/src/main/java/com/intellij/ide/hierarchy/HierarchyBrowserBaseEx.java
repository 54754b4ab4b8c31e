// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A plain Swing browser: one tree per view type (as the subclass creates them); changing the view builds that
// view's tree structure for the element and shows it, loading a node's children when it is first expanded.
package com.intellij.ide.hierarchy;

import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class HierarchyBrowserBaseEx extends JPanel implements HierarchyBrowser, Disposable {
	private static final Object LOADING = "...";

	protected final Project myProject;
	protected String myCurrentViewType;
	private final PsiElement element;
	private final Map<String, JTree> trees = new LinkedHashMap<>();
	private final JPanel cards = new JPanel(new CardLayout());
	private boolean initialized;

	protected HierarchyBrowserBaseEx(@NotNull Project project, @NotNull PsiElement element) {
		super(new BorderLayout());
		this.myProject = project;
		this.element = element;
		add(cards, BorderLayout.CENTER);
	}

	private void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		createTrees(trees);
		for (Map.Entry<String, JTree> e : trees.entrySet()) {
			cards.add(new JScrollPane(e.getValue()), e.getKey());
		}
		JPanel legend = createLegendPanel();
		if (legend != null) {
			add(legend, BorderLayout.SOUTH);
		}
	}

	@Override
	public @NotNull JComponent getComponent() {
		init();
		return this;
	}

	protected abstract void createTrees(@NotNull Map<String, JTree> trees);

	protected abstract String getContentDisplayName(@NotNull String typeName, @NotNull PsiElement element);

	protected abstract @Nullable PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor);

	protected abstract @Nullable JPanel createLegendPanel();

	protected abstract boolean isApplicableElement(@NotNull PsiElement element);

	protected boolean isApplicableElementForBaseOn(@NotNull PsiElement element) {
		return isApplicableElement(element);
	}

	protected abstract Comparator<?> getComparator();

	protected abstract @Nullable HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement);

	/** A tree showing descriptors by their text and icon; a double click goes to the node's element. */
	protected @NotNull JTree createTree(boolean dndAware) {
		// The dndAware argument is ignored in this stub, which always builds a plain JTree, unlike
		// the platform, which builds a drag-and-drop aware tree when the argument is true.
		JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
		tree.setRootVisible(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				if (o instanceof NodeDescriptor) {
					setIcon(((NodeDescriptor) o).getIcon());
				}
				return this;
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = e.getClickCount() == 2 ? tree.getPathForLocation(e.getX(), e.getY()) : null;
				Object o = path != null ? ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() : null;
				PsiElement target = o instanceof HierarchyNodeDescriptor ? getElementFromDescriptor((HierarchyNodeDescriptor) o) : null;
				if (target instanceof Navigatable && ((Navigatable) target).canNavigate()) {
					((Navigatable) target).navigate(true);
				}
			}
		});
		return tree;
	}

	/** Shows the view of the given type, building its tree for the element. */
	public void changeView(@NotNull String typeName, boolean requestFocus) {
		init();
		myCurrentViewType = typeName;
		JTree tree = trees.get(typeName);
		HierarchyTreeStructure structure = createHierarchyTreeStructure(typeName, element);
		if (tree == null || structure == null || structure.getBaseDescriptor() == null) {
			return;
		}
		HierarchyNodeDescriptor base = structure.getBaseDescriptor();
		base.update();
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(base);
		root.add(new DefaultMutableTreeNode(LOADING));
		DefaultTreeModel model = new DefaultTreeModel(root);
		loadChildren(structure, model, root);
		tree.setModel(model);
		for (TreeWillExpandListener l : tree.getTreeWillExpandListeners()) {
			tree.removeTreeWillExpandListener(l);
		}
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
				loadChildren(structure, model, (DefaultMutableTreeNode) event.getPath().getLastPathComponent());
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
		tree.expandPath(new TreePath(root));
		((CardLayout) cards.getLayout()).show(cards, typeName);
		if (requestFocus) {
			tree.requestFocusInWindow();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadChildren(HierarchyTreeStructure structure, DefaultTreeModel model, DefaultMutableTreeNode node) {
		if (node.getChildCount() != 1 || ((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject() != LOADING) {
			return;
		}
		node.removeAllChildren();
		Object[] children = structure.getChildElements(node.getUserObject()).clone();
		for (Object child : children) {
			if (child instanceof NodeDescriptor) {
				((NodeDescriptor) child).update();
			}
		}
		Comparator<Object> comparator = (Comparator<Object>) getComparator();
		if (comparator != null) {
			Arrays.sort(children, comparator);
		}
		for (Object child : children) {
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
			childNode.add(new DefaultMutableTreeNode(LOADING));
			node.add(childNode);
		}
		model.nodeStructureChanged(node);
	}

	@Override
	public void dispose() {
	}
}
