// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

/** The same answers as PluginManagerCore. */
public final class PluginManager {
	private PluginManager() {
	}

	public static IdeaPluginDescriptor[] getPlugins() {
		return PluginManagerCore.getPlugins();
	}

	public static IdeaPluginDescriptor getPlugin(PluginId id) {
		return PluginManagerCore.getPlugin(id);
	}

	public static boolean disablePlugin(String id) {
		return PluginManagerCore.disablePlugin(id);
	}
}
