/*
 * Expands call hierarchy nodes by asking the editor's language-server event manager for the calls
 * of each node's item, in the direction fixed at construction. A node gets children only when the
 * event manager is present and open, the descriptor is a SessionCallHierarchyNodeDescriptor, and
 * it carries both an item and a PSI element. Every other case yields an empty array, so the tree
 * shows a leaf.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.privavik.eclipse.lsp4j.CallHierarchyDirection;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.editor.EditorEventManager;

public class SessionCallHierarchyTreeStructure extends HierarchyTreeStructure {

    private final CallHierarchyDirection direction;
    /**
     * May be null. buildChildren then returns no children for every node.
     */
    private final EditorEventManager eventManger;

    protected SessionCallHierarchyTreeStructure(@NotNull Project project, HierarchyNodeDescriptor baseDescriptor,
                                                CallHierarchyDirection direction, EditorEventManager editorEventManager) {
        super(project, baseDescriptor);
        this.direction = direction;
        this.eventManger = editorEventManager;
    }

    @NotNull
    @Override
    protected Object[] buildChildren(@NotNull HierarchyNodeDescriptor descriptor) {
        if (eventManger != null && eventManger.isOpen() && descriptor instanceof SessionCallHierarchyNodeDescriptor) {
            CallHierarchyItem item = ((SessionCallHierarchyNodeDescriptor) descriptor).getItem();
            PsiElement psi = descriptor.getPsiElement();
            if (item != null && psi != null) {
                // CallsFrom asks for outgoing calls. Any other direction value asks for incoming
                // calls, whatever the local variable's name suggests.
                List<SessionCallHierarchyNodeDescriptor> incomingCalls = direction == CallHierarchyDirection.CallsFrom
                        ? eventManger.callHierarchyOutgoingCalls(item)
                        : eventManger.callHierarchyIncomingCalls(item);
                if (incomingCalls != null) {
                    return incomingCalls.toArray();
                }
            }
        }
        // An empty array rather than null keeps the @NotNull contract for the hierarchy framework.
        return new Object[0];
    }
}
