/*
 * Callback for connection state changes, scoped to the project from getFor.
 */
package com.privavik.codetogether.ui;

import com.intellij.openapi.project.Project;

public interface IIDEClientListener {

	void stateChanged(boolean connected);
	
	Project getFor();
}
