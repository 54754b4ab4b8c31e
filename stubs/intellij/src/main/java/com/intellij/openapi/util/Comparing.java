// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

import java.util.Objects;

public final class Comparing {
	private Comparing() {
	}

	public static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
