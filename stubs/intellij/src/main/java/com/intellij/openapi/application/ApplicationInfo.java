// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

/**
 * The version of the host. The stand-in follows the platform API of 2021.2 and reports that
 * version.
 */
public class ApplicationInfo {
	private static final ApplicationInfo INSTANCE = new ApplicationInfo();
	/** The build of the stand-in host: the 2021.2 release. */
	private static final String BUILD = "IC-212.4746.92";

	public static ApplicationInfo getInstance() {
		return INSTANCE;
	}

	public String getMajorVersion() {
		return "2021";
	}

	public String getMinorVersion() {
		return "2";
	}

	public String getMicroVersion() {
		return "0";
	}

	public String getFullVersion() {
		return getMajorVersion() + "." + getMinorVersion() + "." + getMicroVersion();
	}

	public BuildNumber getBuild() {
		return BuildNumber.fromString(BUILD);
	}
}
