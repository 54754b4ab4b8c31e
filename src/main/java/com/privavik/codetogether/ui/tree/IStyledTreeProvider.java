/*
 * Supplies a styled tree's root node and, for each user object, the label, tooltip, the action run
 * on double-click or Enter, and the icon actions that StyledTreeManager and StyledTreeCellRenderer
 * query.
 */
package com.privavik.codetogether.ui.tree;

import javax.swing.tree.DefaultMutableTreeNode;

public interface IStyledTreeProvider {
	public DefaultMutableTreeNode getRootElement();

	public StyledTreeLabel getLabel(Object element);

	public String getTooltip(Object element);

	public IStyledTreeAction getOpenAction(Object element);
	
	public IStyledTreeAction[] getActions(Object element);

	public void setStyledTreeManager(StyledTreeManager manager);
	
	/**
	 * Parts the renderer draws: an optional icon, the label in normal size, and a smaller
	 * description. Title turns the label yellow, and an empty label leaves only the description.
	 */
	public static class StyledTreeLabel {
		public String iconId;
		public String label = "";
		public String description;
		public boolean title = false;
		
		public StyledTreeLabel() {
		}

		public StyledTreeLabel(String label, String description, boolean title) {
			this.label = label;
			this.description = description;
			this.title = title;
		}
		
		public StyledTreeLabel(String iconId, String label, String description, boolean title) {
			this.iconId = iconId;
			this.label = label;
			this.description = description;
			this.title = title;
		}		
	}	
}
