// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.extensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The id of a plug-in; one instance per id string. */
public final class PluginId implements Comparable<PluginId> {
	private static final Map<String, PluginId> IDS = new ConcurrentHashMap<>();

	private final String idString;

	private PluginId(String idString) {
		this.idString = idString;
	}

	public static PluginId getId(String idString) {
		return IDS.computeIfAbsent(idString, PluginId::new);
	}

	public String getIdString() {
		return idString;
	}

	@Override
	public int compareTo(PluginId other) {
		return idString.compareTo(other.idString);
	}

	@Override
	public String toString() {
		return idString;
	}
}
