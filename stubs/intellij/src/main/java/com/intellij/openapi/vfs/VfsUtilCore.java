// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.vfs;

public class VfsUtilCore {
	/** True when ancestor is file or one of its parents (strict: not file itself). */
	public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
		VirtualFile current = strict ? file.getParent() : file;
		while (current != null) {
			if (current.equals(ancestor)) {
				return true;
			}
			current = current.getParent();
		}
		return false;
	}
}
