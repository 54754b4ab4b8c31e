/*
 * Contract for a labelled command with an icon, run on tree elements.
 */
package com.privavik.codetogether.ui.tree;

import javax.swing.Icon;

public interface IStyledTreeAction {
	public String getLabel();

	public Icon getIcon();

	public boolean isEnabled(Object element);

	public void execute(Object element);
}
