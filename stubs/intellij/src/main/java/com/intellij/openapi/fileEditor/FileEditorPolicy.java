// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor;

/** How a provider's editor stands beside the others of the file; this stand-in places every editor after the text one. */
public enum FileEditorPolicy {
	/**
	 * Only NONE here; the platform also has HIDE_DEFAULT_EDITOR and placement values.
	 */
	NONE
}
