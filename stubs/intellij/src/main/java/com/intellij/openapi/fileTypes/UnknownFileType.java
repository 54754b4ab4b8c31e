// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/** The type of files whose name matches no registered file type and whose content is not text. No icon; binary. */
public final class UnknownFileType implements FileType {
	public static final UnknownFileType INSTANCE = new UnknownFileType();

	private UnknownFileType() {
	}

	@Override
	public String getName() {
		return "UNKNOWN";
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public boolean isBinary() {
		return true;
	}
}
