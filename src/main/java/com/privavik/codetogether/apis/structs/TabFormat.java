/*
 * Tab settings: width in spaces, whether spaces replace tabs, and a supported flag that both
 * constructors leave false.
 */
package com.privavik.codetogether.apis.structs;

public class TabFormat {
	public int tabSpaces;
	public boolean insertSpaces;
	public boolean supported;

    public TabFormat() {}
	public TabFormat(int tabSpaces, boolean insertSpaces) {
		this.tabSpaces = tabSpaces;
		this.insertSpaces = insertSpaces;
	}
}
