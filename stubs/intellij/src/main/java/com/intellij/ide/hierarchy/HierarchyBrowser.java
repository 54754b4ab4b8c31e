// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.hierarchy;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface HierarchyBrowser {
	@NotNull
	JComponent getComponent();
}
