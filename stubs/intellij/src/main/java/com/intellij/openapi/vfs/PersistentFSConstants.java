// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

public final class PersistentFSConstants {
	/** Files larger than this (2.5 MB) are too large for code insight. */
	private static final int MAX_INTELLISENSE_FILESIZE = 2_500_000;

	private PersistentFSConstants() {
	}

	public static int getMaxIntellisenseFileSize() {
		// Fixed here; the platform reads idea.max.intellisense.filesize.
		return MAX_INTELLISENSE_FILESIZE;
	}
}
