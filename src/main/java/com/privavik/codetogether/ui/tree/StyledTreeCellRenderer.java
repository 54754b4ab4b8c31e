/*
 * Paints each tree row itself: an optional icon, a label and a small description from the
 * provider, then, on the selected or hovered row, a strip of enabled action icons against the
 * right edge. getTreeCellRendererComponent only stores the row, depth, user object and selection
 * for the paint that follows. getPreferredSize stretches the cell to the tree's width so the strip
 * has room. drawActions records where each icon landed as RenderedIcon hit areas and hands them to
 * StyledTreeManager, whose mouse handlers use them for tooltips and to run actions.
 */
package com.privavik.codetogether.ui.tree;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.util.IntelliJVersion;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.wso2.lsp4intellij.utils.OSUtils;

public class StyledTreeCellRenderer extends JLabel implements TreeCellRenderer {	
	
	/**
	 * Gap in pixels placed before each action icon and at the right margin. It is larger on builds
	 * that IntelliJVersion.lessThan reports as below the given one, and larger still there on
	 * Windows.
	 */
	private static final int ACTIONS_PADDING = getActionsPadding();
    private static int getActionsPadding() {
        if (IntelliJVersion.lessThan(201, 7223, 91, 2020, 1, 1)){
        	if (OSUtils.isWindows()){
        		return 10;
        	}
        	return 8;
        }
        return 5; 
    }
	
	private final StyledTreeManager styledTreeManager;
	/**
	 * Row, user object and depth captured by the last configure call and read by the next paint.
	 * One renderer instance serves every row, so these hold whichever row was configured last.
	 */
	private int row;
	private Object element;
	Color yellow = new Color(219, 198, 0);
	Color lightGray = new Color(180, 180, 180);
	/**
	 * Fonts are built lazily on the first paint with a label, from the component font, and then
	 * reused. getNormalTreeFont returns the bold one.
	 */
	Font smallFont = null;
	Font normalBoldFont;
	private Font normalFont;
	int depth;

	public StyledTreeCellRenderer(StyledTreeManager styledTreeManager) {
		super();
		this.styledTreeManager = styledTreeManager;
	}

	/**
	 * True until the first configure call, which reads the tree UI's indentation once. Later UI
	 * changes are not read again.
	 */
	boolean initializingSize = true;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// Reads BasicTreeUI's private indent fields by reflection so getPreferredSize can subtract
		// the exact row offset. The values 18 and 0 stay as fallbacks if the UI is another kind or
		// the read throws. The flag is cleared either way, so this runs once.
		if (initializingSize) {
			TreeUI treeUI = tree.getUI();
			this.totalChildIndent = 18;
			this.depthOffset = 0;
			if (treeUI instanceof BasicTreeUI) {
				try {
					Field f = BasicTreeUI.class.getDeclaredField("totalChildIndent");
					f.setAccessible(true);
					this.totalChildIndent = (Integer) f.get(treeUI);
					f = BasicTreeUI.class.getDeclaredField("depthOffset");
					f.setAccessible(true);
					this.depthOffset = (Integer) f.get(treeUI);
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
			}
			Insets insets = tree.getInsets();
			rowInsets = insets.left + insets.right;
			initializingSize = false;
		}
		this.row = row;
		// Depth is capped at 3: a node with no parent is 1, a child of the root is 2, and every
		// deeper node counts as 3, so deeper rows use the third-level indent for their width.
		depth = node.getParent() == null ? 1 : node.getParent().getParent() == null ? 2 : 3;
		element = node.getUserObject();
		selected = sel;
		setText(" "); // a non empty string, used for measuring
		setToolTipText(styledTreeManager.getTreeProvider().getTooltip(element));
		setBackground(tree.getBackground());
		// The JLabel's own icon is cleared because paintComponent draws the provider's icon
		// itself.
		setIcon(null);
		return this;
	}

	private Map<String, Icon> cachedIcons = new HashMap<>();
	private boolean selected;
	private int totalChildIndent;
	private int depthOffset;
	private int rowInsets;

	@Override
	public Dimension getPreferredSize() {
		JTree tree = styledTreeManager.getTree();
		// Width fills the tree from the row's indent to its right edge. With a 300 px tree, indent
		// 18, depth 2, offset 0 and no insets, rowX is 36 and the width is 264; the height comes
		// from the single-space text.
		int rowX = totalChildIndent * (depth + depthOffset);
		Dimension preferredSize = super.getPreferredSize();
		preferredSize.width = tree.getWidth() - rowX - rowInsets;
		return preferredSize;
	}	

	@Override
	public void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(getForeground());
		// Bounds of the configured row in tree coordinates. Its height is used for vertical
		// centring, and drawActions uses its x and y to convert icon positions.
		Rectangle rowBounds = styledTreeManager.getTree().getRowBounds(this.row);
		Rectangle treeBounds = styledTreeManager.getTree().getBounds();

		IStyledTreeProvider.StyledTreeLabel styledLabel = null;
		// An IllegalArgumentException from the provider is swallowed, leaving styledLabel null. No
		// icon or text is drawn then, but action icons still are.
		try {
			styledLabel = styledTreeManager.getTreeProvider().getLabel(element);
		} catch (IllegalArgumentException e) {
		}

		boolean isDark = UIUtil.isUnderDarcula();
		int currentX = 0;
		if (styledLabel != null) {
			if (styledLabel.iconId != null) {
				// Icons are cached by iconId alone, so the light or dark variant loaded the first
				// time an id is seen is reused afterwards.
				Icon icon = cachedIcons.get(styledLabel.iconId);
				if (icon == null) {
					String iconPath = MessageFormat.format("/icons/{0}/{1}.svg", isDark ? "dark" : "light", styledLabel.iconId);
					icon = IconLoader.getIcon(iconPath);
					cachedIcons.put(styledLabel.iconId, icon);
				}
				// The icon is centred vertically in the row, and the text starts 4 px past its
				// right edge.
				icon.paintIcon(this, g, 0, rowBounds.height / 2 - icon.getIconHeight() / 2);
				currentX += icon.getIconWidth() + 4;
			}
			// Label size is 110% of the component font, truncated, and description size is 90% of
			// that, truncated: a 13 pt font gives 14 and 12.
			int normalSize = (int) (getFont().getSize() * 1.1);
			int smallSize = (int) (normalSize * 0.9);
			if (normalFont == null) {
				normalFont = new Font(getFont().getFamily(), getFont().getStyle(), normalSize);
			}
			if (normalBoldFont == null) {
				normalBoldFont = new Font(getFont().getFamily(), getFont().getStyle() | Font.BOLD, normalSize);
			}
			if (smallFont == null) {
				smallFont = new Font(normalFont.getFamily(), normalFont.getStyle(), smallSize);
			}
			FontMetrics metrics;
			boolean hasLabel = styledLabel.label != null && styledLabel.label.isEmpty() == false;
			// The baseline is computed from the label font, or from the small font when there is
			// no label. Label and description share it so both sit on one line.
			metrics = g.getFontMetrics(hasLabel ? normalFont : smallFont);
			// Centres the text vertically: for a 20 px row with font height 16 and ascent 12,
			// fontY is 10 - 8 + 12 - 1 = 13.
			int fontY = rowBounds.height / 2 - metrics.getHeight() / 2 + metrics.getAscent() - 1;
			if (hasLabel) {
				g.setFont(normalFont);
				// Selected rows use white text. Otherwise titles are yellow, and bold only in the
				// light theme, while plain labels use the theme's black or white.
				if (selected) {
					g.setColor(Color.white);
				} else {
					if (styledLabel.title) {
						if (!isDark) {
							g.setFont(normalBoldFont);
							metrics = g.getFontMetrics(normalBoldFont);
						}
						g.setColor(yellow);
					} else {
						g.setColor(isDark ? Color.white : Color.black);
					}
				}
				// Width is measured with the font actually set, so the description starts 8 px
				// after a bold title as well.
				int stringWidth = metrics.stringWidth(styledLabel.label);
				g.drawString(styledLabel.label, currentX, fontY);
				currentX += stringWidth + 8;
			}
			// The description is drawn even when the label is empty, starting right after the
			// icon.
			if (styledLabel.description != null && styledLabel.description.isEmpty() == false) {
				g.setFont(smallFont);
				if (selected) {
					g.setColor(Color.white);
				} else {
					g.setColor(isDark ? lightGray : Color.gray);
				}
				g.drawString(styledLabel.description, currentX, fontY);
			}
		}
				
		// Any exception while drawing or collecting action icons is logged and ends only this
		// row's paint.
		try {
			//paint icons if mouse is on the line...
			Point mousePosition = styledTreeManager.getTree().getMousePosition();
			// Action icons are drawn only for the selected row, or for the row StyledTreeManager
			// last marked as hovered while the mouse is over the tree; other rows return here.
			if (!selected && (mousePosition==null || row!=StyledTreeManager.getLastHovered())){
				return;
			}
			
			IStyledTreeAction[] actions = styledTreeManager.getTreeProvider().getActions(element);

			if (actions != null && actions.length > 0) {
				List<IStyledTreeAction> enabledActions = new ArrayList<>(actions.length);
				int padding = 0;
				// Actions with a null icon, or disabled for this element, are left out of both the
				// strip and the hit areas.
				for (IStyledTreeAction next : actions) {
					if (next != null && next.getIcon() != null) {
						if (next.isEnabled(element)) {
							padding += ACTIONS_PADDING;
							padding += next.getIcon().getIconWidth();
							enabledActions.add(next);
						}
					}
				}

				if (!enabledActions.isEmpty()) {
					List<RenderedIcon> renderedIcons = drawActions(enabledActions, rowBounds, treeBounds, g, element);
	
					// Hover hit areas are replaced only while the pointer's y lies within this
					// row, so painting other rows cannot overwrite them. The selected row's areas
					// are kept separately so its icons stay clickable after the pointer leaves.
					if (mousePosition != null && mousePosition.y>= rowBounds.y && mousePosition.y<rowBounds.y + rowBounds.height) {
						//the mouse is still on the given row.
						styledTreeManager.setHoverItemActions(renderedIcons);
					}
					if (selected) {
						styledTreeManager.setSelectedItemActions(renderedIcons);
					}
				}
			}
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	private List<RenderedIcon> drawActions(List<IStyledTreeAction> enabledActions, Rectangle rowBounds,
											Rectangle treeBounds, Graphics gc, Object element) {
		//find the scrollpane
		Container parent = styledTreeManager.getTree().getParent().getParent();
		// The tree's grandparent is taken as the scroll pane, with the viewport between them. A
		// visible vertical bar's width is subtracted so the icons do not sit under it.
		int verticalBarWidth = 0;
		if (parent instanceof JBScrollPane) {
			JBScrollPane scrollPane = (JBScrollPane) parent;
			if (scrollPane.getVerticalScrollBar().isVisible()){
				verticalBarWidth = scrollPane.getVerticalScrollBar().getWidth();
			}
		}
		
		// Right edge of the strip in cell coordinates, one padding in from the visible tree edge;
		// the loop then steps left by each icon's width plus padding. With a 300 px tree, row x
		// 40, padding 5 and no bar, startX is 255, and two 16 px icons move it to 213.
		int startX = treeBounds.width - rowBounds.x - ACTIONS_PADDING - verticalBarWidth;
		
		List<RenderedIcon> toRender = new ArrayList<>(enabledActions.size());
		for (IStyledTreeAction next : enabledActions) {
			//on right margin
			startX -= ACTIONS_PADDING;
			startX -= next.getIcon().getIconWidth();
			RenderedIcon icon = new RenderedIcon();
			icon.action = next;
			toRender.add(icon);
		}
		
		// now render them in order, starting from the calculated position.
		for (RenderedIcon renderIcon : toRender) {
			Icon icon = renderIcon.action.getIcon();
			int imageHeight = icon.getIconHeight();
			int imageWidth = icon.getIconWidth();
			// Icons are then painted left to right from that point in list order: in the example
			// they land at x 213 and 234, ending at 250.
			int x = startX;
			int y = rowBounds.height / 2 - imageHeight / 2;
			startX += imageWidth + ACTIONS_PADDING;
			renderIcon.element = element;
			// Stored bounds add the row's x and y so they are in tree coordinates and match mouse
			// events directly, while the icon itself is painted in cell coordinates.
			renderIcon.bounds = new Rectangle(rowBounds.x + x, rowBounds.y + y, imageWidth, imageHeight);
			icon.paintIcon(this, gc, x, y);
		}
		return toRender;
	}


}
