// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Type hierarchy providers by language (plugin.xml typeHierarchyProvider); none are built in.
package com.intellij.ide.hierarchy;

import com.intellij.lang.LanguageExtension;

public final class LanguageTypeHierarchy extends LanguageExtension<HierarchyProvider> {
	public static final LanguageTypeHierarchy INSTANCE = new LanguageTypeHierarchy();

	private LanguageTypeHierarchy() {
		super("com.intellij.typeHierarchyProvider");
	}
}
