// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.pom.Navigatable;

/** A node of a structure view: an element (its value) with a presentation and children. */
public interface StructureViewTreeElement extends TreeElement, Navigatable {
	Object getValue();
}
