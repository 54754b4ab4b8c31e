/*
 * Base for tree actions that hold a label plus light and dark icons. getIcon returns the dark one
 * under the dark theme, and isEnabled returns true unless a subclass overrides it.
 */
package com.privavik.codetogether.ui.tree;

import com.intellij.util.ui.UIUtil;

import javax.swing.Icon;

public abstract class StyledTreeAction implements IStyledTreeAction {
	private String label;
	private final Icon icon;
	private final Icon darkIcon;

	public StyledTreeAction(String label, Icon icon, Icon darkIcon) {
		this.label = label;
		this.icon = icon;
		this.darkIcon = darkIcon;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Icon getIcon() {
		if (UIUtil.isUnderDarcula()) {
			return darkIcon;
		} else {
			return icon;
		}
	}

	@Override
	public boolean isEnabled(Object element) {
		return true;
	}

}
