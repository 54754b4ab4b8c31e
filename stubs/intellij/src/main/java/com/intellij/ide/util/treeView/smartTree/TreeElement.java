// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

import org.jetbrains.annotations.NotNull;

/** A node of a smart tree: its presentation and its children. */
public interface TreeElement {
	@NotNull
	ItemPresentation getPresentation();

	@NotNull
	TreeElement[] getChildren();
}
