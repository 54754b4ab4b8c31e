// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

import java.util.Locale;

/** Facts about the running OS, read from the JVM's system properties. */
public final class SystemInfo {
	private static final String OS_LOWER = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	public static final boolean isWindows = OS_LOWER.startsWith("windows");

	private SystemInfo() {
	}
}
