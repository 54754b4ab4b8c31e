// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named string values of the application or of a project, kept in memory only (they do not
 * survive the process).
 */
public class PropertiesComponent {
	private final Map<String, String> values = new ConcurrentHashMap<>();

	public PropertiesComponent() {
	}

	public static PropertiesComponent getInstance() {
		return ApplicationManager.getApplication().getService(PropertiesComponent.class);
	}

	public static PropertiesComponent getInstance(Project project) {
		return project.getService(PropertiesComponent.class);
	}

	public String getValue(String name) {
		return values.get(name);
	}

	public String getValue(String name, String defaultValue) {
		String value = values.get(name);
		return value != null ? value : defaultValue;
	}

	/** A null value removes the entry. */
	public void setValue(String name, String value) {
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	public void setValue(String name, boolean value) {
		values.put(name, String.valueOf(value));
	}

	public boolean getBoolean(String name) {
		return Boolean.parseBoolean(values.get(name));
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		String value = values.get(name);
		return value != null ? Boolean.parseBoolean(value) : defaultValue;
	}

	public boolean isValueSet(String name) {
		return values.containsKey(name);
	}

	public void unsetValue(String name) {
		values.remove(name);
	}
}
