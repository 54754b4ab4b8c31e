// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/** The type of text files whose name matches no registered file type. No icon. */
public final class PlainTextFileType implements FileType {
	public static final PlainTextFileType INSTANCE = new PlainTextFileType();

	private PlainTextFileType() {
	}

	@Override
	public String getName() {
		return "PLAIN_TEXT";
	}

	@Override
	public Icon getIcon() {
		return null;
	}
}
