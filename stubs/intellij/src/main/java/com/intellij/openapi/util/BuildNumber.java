// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A build number such as "IC-212.4746.92": an optional product code, then numeric components; the
 * component "SNAPSHOT" stands for the newest build of its line and counts as Integer.MAX_VALUE.
 */
public final class BuildNumber {
	public static final int SNAPSHOT_VALUE = Integer.MAX_VALUE;
	private static final String SNAPSHOT = "SNAPSHOT";

	private final String productCode;
	private final int[] components;

	public BuildNumber(@NotNull String productCode, int... components) {
		this.productCode = productCode;
		this.components = components.clone();
	}

	/** Parses "CODE-1.2.3" or "1.2.3"; null when the text is not a build number. */
	public static @Nullable BuildNumber fromString(@Nullable String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		String code = "";
		int dash = value.indexOf('-');
		if (dash >= 0) {
			code = value.substring(0, dash);
			value = value.substring(dash + 1);
		}
		String[] parts = value.split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			if (SNAPSHOT.equals(parts[i]) || "*".equals(parts[i])) {
				numbers[i] = SNAPSHOT_VALUE;
			} else {
				try {
					numbers[i] = Integer.parseInt(parts[i]);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return new BuildNumber(code, numbers);
	}

	public @NotNull String getProductCode() {
		return productCode;
	}

	/** The first component: the branch, e.g. 212 for 2021.2. */
	public int getBaselineVersion() {
		return components.length > 0 ? components[0] : 0;
	}

	public int @NotNull [] getComponents() {
		return components.clone();
	}

	public @NotNull String asStringWithoutProductCode() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < components.length; i++) {
			if (i > 0) {
				text.append('.');
			}
			text.append(components[i] == SNAPSHOT_VALUE ? SNAPSHOT : String.valueOf(components[i]));
		}
		return text.toString();
	}

	public @NotNull String asString() {
		return productCode.isEmpty() ? asStringWithoutProductCode() : productCode + "-" + asStringWithoutProductCode();
	}

	@Override
	public String toString() {
		return asString();
	}
}
