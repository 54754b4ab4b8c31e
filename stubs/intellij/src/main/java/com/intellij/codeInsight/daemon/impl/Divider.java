// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Only the key the plug-in clears is here; the stand-in caches nothing under it.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.util.Key;

public class Divider {
	private static final Key<Object> DIVIDED_ELEMENTS_KEY = Key.create("DIVIDED_ELEMENTS");

	private Divider() {
	}
}
