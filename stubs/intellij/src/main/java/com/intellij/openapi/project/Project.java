// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

/** A folder opened by the host, with its own message bus, services and user data. */
public interface Project extends ComponentManager, UserDataHolder {
	String getName();

	/** The project folder, with '/' separators. */
	String getBasePath();

	VirtualFile getBaseDir();

	/** A short string that tells projects of the same name apart (derived from the base path). */
	String getLocationHash();

	boolean isOpen();
}
