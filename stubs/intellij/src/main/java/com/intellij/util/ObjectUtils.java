// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

import java.util.function.Supplier;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** The value, or the default computed by the factory when the value is null. */
	public static <T> T notNull(T value, Supplier<? extends T> defaultValue) {
		return value != null ? value : defaultValue.get();
	}
}
