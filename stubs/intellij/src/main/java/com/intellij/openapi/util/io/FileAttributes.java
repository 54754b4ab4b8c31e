// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util.io;

/** Attributes of a file on disk; only named as a parameter type (VFileCreateEvent's constructor), so it holds nothing. */
public final class FileAttributes {
	private FileAttributes() {
	}
}
