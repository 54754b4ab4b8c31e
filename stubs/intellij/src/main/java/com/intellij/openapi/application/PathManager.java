// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application;

import java.io.File;

/**
 * The host's directories: the system property idea.config.path when set, otherwise
 * ~/.platform-stand-in/config.
 */
public final class PathManager {
	private PathManager() {
	}

	public static String getConfigPath() {
		String path = System.getProperty("idea.config.path");
		if (path == null || path.isEmpty()) {
			path = new File(new File(System.getProperty("user.home"), ".platform-stand-in"), "config").getAbsolutePath();
		}
		return path;
	}
}
