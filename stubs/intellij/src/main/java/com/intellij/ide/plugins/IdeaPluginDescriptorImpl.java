// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;
import java.net.URL;

/** A descriptor read from a plugin.xml (see PluginManagerCore). */
public class IdeaPluginDescriptorImpl implements IdeaPluginDescriptor {
	private final PluginId id;
	private final String name;
	private final String version;
	private final String vendor;
	private final URL descriptorUrl;
	private volatile boolean enabled = true;

	public IdeaPluginDescriptorImpl(PluginId id, String name, String version, String vendor, URL descriptorUrl) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.vendor = vendor;
		this.descriptorUrl = descriptorUrl;
	}

	@Override
	public PluginId getPluginId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getVendor() {
		return vendor;
	}

	/** Where the descriptor was read from; null for a plug-in bundled with the stand-in. */
	public URL getDescriptorUrl() {
		return descriptorUrl;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "Plugin " + id + " " + version;
	}
}
