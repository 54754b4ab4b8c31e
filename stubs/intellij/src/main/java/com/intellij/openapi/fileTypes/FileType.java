// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public interface FileType {
	String getName();

	default String getDescription() {
		return getName();
	}

	Icon getIcon();

	default boolean isBinary() {
		return false;
	}
}
