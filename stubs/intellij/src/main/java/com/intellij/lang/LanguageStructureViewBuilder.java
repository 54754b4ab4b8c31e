// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// The structure view factories by language (plugin.xml lang.psiStructureViewFactory); nothing is built in.
package com.intellij.lang;

public final class LanguageStructureViewBuilder extends LanguageExtension<PsiStructureViewFactory> {
	public static final LanguageStructureViewBuilder INSTANCE = new LanguageStructureViewBuilder();

	private LanguageStructureViewBuilder() {
		super("com.intellij.lang.psiStructureViewFactory");
	}
}
