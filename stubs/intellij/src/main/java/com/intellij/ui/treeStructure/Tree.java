// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/** A plain JTree. */
public class Tree extends JTree {
    public Tree() {
    }

    public Tree(TreeModel model) {
        super(model);
    }
}
