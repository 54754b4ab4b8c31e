// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.updateSettings.impl;

import java.util.List;

/** Names extra plug-in repositories (the stand-in itself never checks for updates). */
public interface UpdateSettingsProvider {
	List<String> getPluginRepositories();
}
