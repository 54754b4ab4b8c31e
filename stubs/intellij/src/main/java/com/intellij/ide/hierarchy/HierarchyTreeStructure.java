// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** The tree under a base descriptor; each node's children are built once and then kept on the node. */
public abstract class HierarchyTreeStructure {
	protected final Project myProject;
	protected HierarchyNodeDescriptor myBaseDescriptor;

	protected HierarchyTreeStructure(@NotNull Project project, HierarchyNodeDescriptor baseDescriptor) {
		this.myProject = project;
		this.myBaseDescriptor = baseDescriptor;
	}

	public HierarchyNodeDescriptor getBaseDescriptor() {
		return myBaseDescriptor;
	}

	public @NotNull Object[] getChildElements(Object element) {
		if (!(element instanceof HierarchyNodeDescriptor)) {
			return new Object[0];
		}
		HierarchyNodeDescriptor descriptor = (HierarchyNodeDescriptor) element;
		Object[] children = descriptor.getCachedChildren();
		if (children == null) {
			children = buildChildren(descriptor);
			descriptor.setCachedChildren(children);
		}
		return children;
	}

	protected abstract @NotNull Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor);
}
