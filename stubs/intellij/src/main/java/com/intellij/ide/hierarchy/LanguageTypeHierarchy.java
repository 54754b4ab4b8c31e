// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Type hierarchy providers by language (plugin.xml typeHierarchyProvider), then the host's own text one.
package com.intellij.ide.hierarchy;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;

public final class LanguageTypeHierarchy extends LanguageExtension<HierarchyProvider> {
	public static final LanguageTypeHierarchy INSTANCE = new LanguageTypeHierarchy();

	private LanguageTypeHierarchy() {
		super("com.intellij.typeHierarchyProvider");
	}

	@Override
	public @NotNull List<HierarchyProvider> allForLanguage(@NotNull Language language) {
		List<HierarchyProvider> all = super.allForLanguage(language);
		// The platform appends no fallback provider here.
		all.add(TextHierarchyProvider.INSTANCE);
		return all;
	}
}
