// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

import java.util.Comparator;

/** An order of tree elements. */
public interface Sorter {
	/** By presentable text, ignoring case. */
	Sorter ALPHA_SORTER = () -> Comparator.comparing((TreeElement e) -> {
		ItemPresentation p = e.getPresentation();
		return p.getPresentableText() != null ? p.getPresentableText() : "";
	}, String.CASE_INSENSITIVE_ORDER);

	Comparator<TreeElement> getComparator();
}
