// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

public enum ScrollType {
	/** Puts the position in the middle of the visible area. */
	CENTER,
	/** Scrolls only as far as needed to show the position. */
	MAKE_VISIBLE
}
