// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Call hierarchy providers by language (plugin.xml callHierarchyProvider), then the host's own text one.
package com.intellij.ide.hierarchy;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;

public final class LanguageCallHierarchy extends LanguageExtension<HierarchyProvider> {
	public static final LanguageCallHierarchy INSTANCE = new LanguageCallHierarchy();

	private LanguageCallHierarchy() {
		super("com.intellij.callHierarchyProvider");
	}

	@Override
	public @NotNull List<HierarchyProvider> allForLanguage(@NotNull Language language) {
		List<HierarchyProvider> all = super.allForLanguage(language);
		// The platform appends no fallback provider here.
		all.add(TextHierarchyProvider.INSTANCE);
		return all;
	}
}
