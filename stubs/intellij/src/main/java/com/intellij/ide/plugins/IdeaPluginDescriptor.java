// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

/** What a plug-in's descriptor (META-INF/plugin.xml) says about it. */
public interface IdeaPluginDescriptor {
	PluginId getPluginId();

	String getName();

	String getVersion();

	String getVendor();

	boolean isEnabled();

	void setEnabled(boolean enabled);
}
