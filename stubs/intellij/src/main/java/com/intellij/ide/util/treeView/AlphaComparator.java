// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.util.treeView;

import java.util.Comparator;

/** Orders descriptors by their shown text, ignoring case. */
public class AlphaComparator implements Comparator<NodeDescriptor> {
	public static final AlphaComparator INSTANCE = new AlphaComparator();

	protected AlphaComparator() {
	}

	@Override
	public int compare(NodeDescriptor a, NodeDescriptor b) {
		String s1 = a != null && a.toString() != null ? a.toString() : "";
		String s2 = b != null && b.toString() != null ? b.toString() : "";
		return s1.compareToIgnoreCase(s2);
	}
}
