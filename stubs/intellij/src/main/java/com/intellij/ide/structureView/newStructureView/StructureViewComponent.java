// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// A plain Swing tree over the model: node text from the elements' presentations, children loaded when a node
// is first expanded, a double click goes to the element. The model's sorters and filters are not applied.
package com.intellij.ide.structureView.newStructureView;

import com.intellij.ide.structureView.StructureView;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.pom.Navigatable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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

/**
 * Builds the tree lazily: each node starts with one placeholder child, and expanding it swaps that
 * for the element's children, so a node without children shows an expand handle until first
 * opened. Unlike the platform's view, the model's ElementInfoProvider and current editor element
 * are not consulted.
 */
public class StructureViewComponent extends JPanel implements StructureView {
	private static final Object LOADING = "...";

	private final StructureViewModel model;
	private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
	private volatile boolean disposed;

	/**
	 * The editor and project arguments are ignored here.
	 */
	public StructureViewComponent(@Nullable FileEditor editor, @NotNull StructureViewModel model, @NotNull Project project,
			boolean showRootNode) {
		super(new BorderLayout());
		this.model = model;
		tree.setRootVisible(showRootNode);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				Object o = ((DefaultMutableTreeNode) value).getUserObject();
				ItemPresentation p = o instanceof TreeElement ? ((TreeElement) o).getPresentation() : null;
				super.getTreeCellRendererComponent(t, p != null ? p.getPresentableText() : o, sel, expanded, leaf, row, hasFocus);
				if (p != null) {
					setIcon(p.getIcon(false));
				}
				return this;
			}
		});
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
				loadChildren((DefaultMutableTreeNode) event.getPath().getLastPathComponent());
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = e.getClickCount() == 2 ? tree.getPathForLocation(e.getX(), e.getY()) : null;
				Object o = path != null ? ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() : null;
				if (o instanceof Navigatable && ((Navigatable) o).canNavigate()) {
					((Navigatable) o).navigate(true);
				}
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
		rebuild();
	}

	public @NotNull StructureViewModel getTreeModel() {
		return model;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Builds the tree again from the model's root. */
	public void rebuild() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(model.getRoot());
		root.add(new DefaultMutableTreeNode(LOADING));
		tree.setModel(new DefaultTreeModel(root));
		tree.expandPath(new TreePath(root));
	}

	private void loadChildren(DefaultMutableTreeNode node) {
		if (node.getChildCount() != 1 || ((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject() != LOADING) {
			return;
		}
		node.removeAllChildren();
		Object o = node.getUserObject();
		if (o instanceof TreeElement) {
			for (TreeElement child : ((TreeElement) o).getChildren()) {
				DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
				childNode.add(new DefaultMutableTreeNode(LOADING));
				node.add(childNode);
			}
		}
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
	}

	@Override
	public @NotNull JComponent getComponent() {
		return this;
	}

	@Override
	public void dispose() {
		disposed = true;
	}
}
