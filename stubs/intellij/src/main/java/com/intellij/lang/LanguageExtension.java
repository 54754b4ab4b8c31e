// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Per-language extensions kept in memory: those that META-INF/plugin.xml declares under the extension point's
// tag (read on first use, keyed by their language= id) and those added with addExplicitExtension.
package com.intellij.lang;

import com.intellij.openapi.util.PluginXmlExtensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LanguageExtension<T> {
	private static final String NAMESPACE = "com.intellij.";

	private final String name;
	private final Map<String, List<T>> byLanguageId = new ConcurrentHashMap<>();
	private volatile boolean declaredLoaded;

	public LanguageExtension(@NotNull String epName) {
		this.name = epName;
	}

	public String getName() {
		return name;
	}

	public void addExplicitExtension(@NotNull Language language, @NotNull T extension) {
		add(language.getID(), extension);
	}

	public void removeExplicitExtension(@NotNull Language language, @NotNull T extension) {
		List<T> list = byLanguageId.get(language.getID());
		if (list != null) {
			list.remove(extension);
		}
	}

	/** Extensions of the language, then of its base languages, then those registered for any language. */
	public @NotNull List<T> allForLanguage(@NotNull Language language) {
		loadDeclared();
		List<T> result = new ArrayList<>();
		for (Language l = language; l != null; l = l.getBaseLanguage()) {
			List<T> list = byLanguageId.get(l.getID());
			if (list != null) {
				result.addAll(list);
			}
		}
		if (language != Language.ANY) {
			List<T> any = byLanguageId.get(Language.ANY.getID());
			if (any != null) {
				result.addAll(any);
			}
		}
		return result;
	}

	public @Nullable T forLanguage(@NotNull Language language) {
		List<T> all = allForLanguage(language);
		return all.isEmpty() ? null : all.get(0);
	}

	private void add(String languageId, T extension) {
		byLanguageId.computeIfAbsent(languageId, k -> new CopyOnWriteArrayList<>()).add(extension);
	}

	@SuppressWarnings("unchecked")
	private void loadDeclared() {
		if (declaredLoaded) {
			return;
		}
		synchronized (this) {
			if (declaredLoaded) {
				return;
			}
			declaredLoaded = true;
			String tag = name.startsWith(NAMESPACE) ? name.substring(NAMESPACE.length()) : name;
			for (Map<String, String> attributes : PluginXmlExtensions.find(tag)) {
				String className = attributes.getOrDefault("implementationClass", attributes.get("implementation"));
				Object extension = className != null ? PluginXmlExtensions.instantiate(className, Object.class) : null;
				if (extension != null) {
					add(attributes.getOrDefault("language", ""), (T) extension);
				}
			}
		}
	}
}
