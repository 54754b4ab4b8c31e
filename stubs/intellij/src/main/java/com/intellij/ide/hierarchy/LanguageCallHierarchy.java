// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Call hierarchy providers by language (plugin.xml callHierarchyProvider); none are built in.
package com.intellij.ide.hierarchy;

import com.intellij.lang.LanguageExtension;

public final class LanguageCallHierarchy extends LanguageExtension<HierarchyProvider> {
	public static final LanguageCallHierarchy INSTANCE = new LanguageCallHierarchy();

	private LanguageCallHierarchy() {
		super("com.intellij.callHierarchyProvider");
	}
}
