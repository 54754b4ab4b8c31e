/*
 * One painted action icon: its action, element and hit bounds in tree coordinates.
 */
package com.privavik.codetogether.ui.tree;

import java.awt.Rectangle;

public class RenderedIcon {
	public IStyledTreeAction action;
	public Object element;
	public Rectangle bounds;
}
