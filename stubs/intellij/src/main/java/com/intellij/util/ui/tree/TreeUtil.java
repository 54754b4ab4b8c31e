// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.ui.tree;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.util.ArrayDeque;
import java.util.Deque;

/** Tree helpers. */
public final class TreeUtil {
    private TreeUtil() {
    }

    /** The path from the root of the node's tree down to the node. */
    public static TreePath getPathFromRoot(TreeNode node) {
        Deque<Object> nodes = new ArrayDeque<>();
        for (TreeNode n = node; n != null; n = n.getParent()) {
            nodes.addFirst(n);
        }
        return new TreePath(nodes.toArray());
    }
}
