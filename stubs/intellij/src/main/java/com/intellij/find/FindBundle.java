// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.find;

import java.text.MessageFormat;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The find texts the stand-in uses; an unknown key stands for itself. */
public class FindBundle {
	private static final Map<String, String> MESSAGES = Map.of("find.progress.search.completed", "Search completed");

	private FindBundle() {
	}

	public static @NotNull String message(@NotNull String key, Object... params) {
		// An unknown key gives the bare key here; the platform's bundles wrap it in exclamation
		// marks.
		String text = MESSAGES.getOrDefault(key, key);
		return params.length == 0 ? text : MessageFormat.format(text, params);
	}
}
