// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util.io;

public final class FileUtil {
	private FileUtil() {
	}

	public static String toSystemIndependentName(String path) {
		return path.replace('\\', '/');
	}
}
