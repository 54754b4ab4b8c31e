// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
// There is no settings UI or storage: the defaults are the only settings.
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

public class CodeStyleSettings extends CommonCodeStyleSettings {
	private static final CodeStyleSettings DEFAULTS = new CodeStyleSettings();

	public final IndentOptions OTHER_INDENT_OPTIONS = new IndentOptions();

	public static @NotNull CodeStyleSettings getDefaults() {
		return DEFAULTS;
	}
}
