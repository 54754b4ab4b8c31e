/*
 * Tree structure for the type hierarchy that serves children already cached on each node. The
 * nodes fill those caches themselves when they are created, so expanding a node sends no new
 * query.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class SessionTypeHierarchyTreeStructure extends HierarchyTreeStructure {

    protected SessionTypeHierarchyTreeStructure(@NotNull Project project, HierarchyNodeDescriptor baseDescriptor) {
        super(project, baseDescriptor);
    }

    @NotNull
    @Override
    protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
        if (descriptor instanceof SessionTypeHierarchyNodeDescriptor) {
            Object[] cachedChildren = descriptor.getCachedChildren();
            // A null cache means the node has no children, and an empty array keeps the @NotNull
            // contract.
            return cachedChildren != null ? cachedChildren : new Object[0];
        }
        else {
            return new Object[0];
        }
    }
}
