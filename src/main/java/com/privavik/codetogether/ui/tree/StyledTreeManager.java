/*
 * Wires a Tree to an IStyledTreeProvider: connect installs the custom renderer and listens for
 * mouse, key and resize events, and the renderer reads the provider back through this object. The
 * renderer reports where it painted action icons through setHoverItemActions and
 * setSelectedItemActions. The mouse handlers hit-test those areas to show action labels as
 * tooltips, switch to a hand cursor and run actions. Moving the mouse updates the shared
 * lastHovered row and repaints, which makes the renderer show hover icons. Double-click and Enter
 * run the provider's open action, and a right click builds a popup from the enabled actions.
 */
package com.privavik.codetogether.ui.tree;

import com.privavik.codetogether.util.UIUtils;
import com.intellij.ui.treeStructure.Tree;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class StyledTreeManager implements MouseMotionListener, MouseListener {

	/**
	 * Enter on the selected node runs the provider's open action for its user object. Nothing
	 * happens with no selection or no open action.
	 */
	private class EnterListener extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				TreePath selectionPath = tree.getSelectionPath();
				if (selectionPath != null && selectionPath.getLastPathComponent() != null) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
					if (node != null) {
						Object element = node.getUserObject();
						IStyledTreeAction action = provider.getOpenAction(element);
						if (action != null) {
							action.execute(element);
						}
					}
				}
			}
		}
	}

	/**
	 * Static, so one hovered row is shared by every manager and renderer. The value -1 means no
	 * row, which hides the hover icons.
	 */
	private static int lastHovered = -1;

	private Tree tree;
	/**
	 * Hit areas from the last paint of the hovered row and of the selected row. actionAt checks
	 * the hover list first.
	 */
	private List<RenderedIcon> hoverItemActions;
	private List<RenderedIcon> selectedItemActions;
	private IStyledTreeProvider provider;
	/**
	 * Icon under the pointer at mouse press, cleared on release.
	 */
	private RenderedIcon clickingIn;
	/**
	 * Icon under the pointer at the last press or release. mouseClicked compares it with the icon
	 * under the pointer to decide whether a double click runs.
	 */
	private RenderedIcon lastAction;
	private StyledTreeCellRenderer cellRenderer;

	public StyledTreeManager(IStyledTreeProvider provider) {
		this.provider = provider;
	}

	/**
	 * Must run before anything that uses the tree or the renderer, since both stay null until
	 * then.
	 */
	public void connect(Tree tree) {
		this.tree = tree;
		tree.addMouseMotionListener(this);
		tree.addMouseListener(this);
		tree.addKeyListener(new EnterListener());
		tree.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// On resize, the UI is reinstalled on the UI thread so rows are laid out again
				// against the new width that the renderer's getPreferredSize reads.
				UIUtils.runInUIAsync(()->{tree.updateUI();});
			}
		});
		// Registering with ToolTipManager lets the tooltip texts set by the renderer and by
		// mouseMoved be shown.
		ToolTipManager.sharedInstance().registerComponent(tree);
		cellRenderer = new StyledTreeCellRenderer(this);
		tree.setCellRenderer(cellRenderer);
	}

	public Tree getTree() {
		return tree;
	}
	
	public IStyledTreeProvider getTreeProvider(){
		return provider;
	}

	public static int getLastHovered() {
		return lastHovered;
	}

	public void setHoverItemActions(List<RenderedIcon> hoverItemActions) {
		this.hoverItemActions = hoverItemActions;
	}

	public void setSelectedItemActions(List<RenderedIcon> selectedItemActions) {
		this.selectedItemActions = selectedItemActions;
	}
	
	/**
	 * Returns the renderer's bold label font, which is null until a row with a label has been
	 * painted.
	 */
	public Font getNormalTreeFont(){
		return cellRenderer.normalBoldFont;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A right click first selects the row nearest the pointer, because getContextMenu builds
		// its items from the selection. No popup is shown when it returns null.
		if (SwingUtilities.isRightMouseButton(e)) {
			int row = tree.getClosestRowForLocation(e.getX(), e.getY());
			tree.setSelectionRow(row);
			JPopupMenu popupMenu = getContextMenu();
			if (popupMenu != null) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		} else if (clickingIn == null && e.getClickCount() == 2) {
			// double click
			TreePath treePath = tree.getClosestPathForLocation(e.getX(), e.getY());
			if (treePath != null && treePath.getLastPathComponent() != null) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
				if (node != null) {
					Object nodeInfo = node.getUserObject();
					RenderedIcon actionAt = actionAt(new Point(e.getX(), e.getY()));
					if (lastAction == null || lastAction != actionAt) {
						IStyledTreeAction action = actionAt != null? actionAt.action : provider.getOpenAction(nodeInfo); 
						if (action != null) {
							action.execute(nodeInfo);
						}
					}
				}
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Swing delivers press, then release, then click. The press records the icon under the
		// pointer so the release can check that the click began and ended on an action.
		RenderedIcon actionAt = actionAt(new Point(e.getX(), e.getY()));
		lastAction = actionAt;
		clickingIn = actionAt;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		RenderedIcon actionAt = actionAt(new Point(e.getX(), e.getY()));
		if (clickingIn != null && actionAt != null) {
			// An action runs on a single click only when press and release fall on icons with
			// equal labels. The hover row and hover areas are reset first, so the next paint hides
			// the strip unless the row is selected.
			if (e.getClickCount() == 1 && clickingIn.action.getLabel().equals(actionAt.action.getLabel())) {
				lastHovered = -1;
				hoverItemActions = null;
				actionAt.action.execute(actionAt.element);
			}
		}
		// Keeps the icon under the release point for the double-click check in mouseClicked.
		lastAction = actionAt;
		clickingIn = null;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseDragged(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		JTree tree = (JTree)e.getSource();
		Point mouseAt= new Point(e.getX(), e.getY());
		RenderedIcon hoverOnAction = actionAt(mouseAt);
		// Over an action icon, the tooltip is the action's label and the cursor turns to a hand.
		// Elsewhere the cursor returns to default, and the tooltip comes from the provider for the
		// node under the pointer, or is null off any node.
		String tooltip = null;
		if (hoverOnAction != null) {
			tooltip = hoverOnAction.action.getLabel();
			if (tree.getCursor().getType() == Cursor.DEFAULT_CURSOR) {
				tree.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		} else {
			if (tree.getCursor().getType() == Cursor.HAND_CURSOR) {
				tree.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
		
		TreePath pathForLocation = tree.getPathForLocation(e.getX(), e.getY());
		if (tooltip == null && pathForLocation != null && pathForLocation.getLastPathComponent() != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) pathForLocation.getLastPathComponent();
			if (node != null) {
				Object nodeInfo = node.getUserObject();
				tooltip = provider.getTooltip(nodeInfo);
			}
		}
		if (!Objects.equals(tree.getToolTipText(), tooltip) ){
			tree.setToolTipText(tooltip);
		}
		if (e.getID() == MouseEvent.MOUSE_EXITED) {
			lastHovered = -1;
			tree.repaint();
			return;
		}
		// Uses the closest row, so a pointer below the last row still hovers it. A repaint happens
		// only when the row changes, which lets the renderer move the icon strip.
		int selRow = tree.getClosestRowForLocation(e.getX(), e.getY());
		if (selRow != lastHovered) {
			lastHovered = selRow;
			tree.repaint();
		}
	}

	/**
	 * Returns the first hover-area icon containing the point, else the first selected-row icon,
	 * else null. Both lists hold tree coordinates from the last paint that set them.
	 */
	private RenderedIcon actionAt(Point mouseAt) {
		RenderedIcon hoverOnAction = null;
		if (hoverItemActions != null) {
			for (RenderedIcon next : hoverItemActions) {
				if (next != null && next.bounds.contains(mouseAt)){
					hoverOnAction = next;
					break;
				}
			}
		}
		if (selectedItemActions != null && hoverOnAction == null) {
			for (RenderedIcon next : selectedItemActions) {
				if (next != null && next.bounds.contains(mouseAt)){
					hoverOnAction = next;
					break;
				}
			}
		}
		return hoverOnAction;
	}

	/**
	 * Builds one menu item per action enabled for the selected node's user object, each running
	 * that action on it. Returns null with no selection, a null user object or no actions, and an
	 * empty menu when actions exist but none is enabled.
	 */
	protected JPopupMenu getContextMenu() {
		JPopupMenu popup = new JPopupMenu();
		TreePath selectionPath = tree.getSelectionPath();
		if (selectionPath != null && selectionPath.getLastPathComponent() != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
			if (node != null) {
				Object element = node.getUserObject();
				if (element == null) {
					return null;
				}
				IStyledTreeAction[] actions = provider.getActions(element);
				if (actions != null && actions.length != 0) {
					for (IStyledTreeAction next : actions) {
						if (next.isEnabled(element)) {
							popup.add(new AbstractAction(next.getLabel(), next.getIcon()) {
								@Override
								public void actionPerformed(ActionEvent e) {
									next.execute(element);
								}
							});
						}
					}
					return popup;
				}
			}
		}
		return null;
	}
}
