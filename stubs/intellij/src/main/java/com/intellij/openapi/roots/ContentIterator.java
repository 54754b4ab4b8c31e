// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

/** Receives the files and folders of the project content; returning false stops the iteration. */
@FunctionalInterface
public interface ContentIterator {
	boolean processFile(VirtualFile fileOrDir);
}
