// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// Languages without a registered definition get the plain text-backed PsiFile.
package com.intellij.lang;

public final class LanguageParserDefinitions extends LanguageExtension<ParserDefinition> {
	public static final LanguageParserDefinitions INSTANCE = new LanguageParserDefinitions();

	private LanguageParserDefinitions() {
		super("com.intellij.lang.parserDefinition");
	}
}
