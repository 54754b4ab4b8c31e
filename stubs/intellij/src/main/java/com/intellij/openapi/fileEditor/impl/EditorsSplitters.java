// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.fileEditor.impl;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** The panel of a FileEditorManager: it holds one JPanel with the tabs of the open files. */
public class EditorsSplitters extends JPanel {
	public EditorsSplitters() {
		super(new BorderLayout());
	}
}
