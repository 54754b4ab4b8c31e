// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi;

/** Something that releases its resources once; see com.intellij.openapi.util.Disposer for the parent/child tree. */
public interface Disposable {
	void dispose();
}
