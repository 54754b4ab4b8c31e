// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Only a holder of the per-file flag: this stand-in never strips trailing spaces when saving.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class TrailingSpacesStripper {
	private static final Map<VirtualFile, Boolean> enabled = Collections.synchronizedMap(new WeakHashMap<>());

	private TrailingSpacesStripper() {
	}

	public static void setEnabled(VirtualFile file, boolean enable) {
		enabled.put(file, enable);
	}

	public static boolean isEnabled(VirtualFile file) {
		return enabled.getOrDefault(file, true);
	}
}
