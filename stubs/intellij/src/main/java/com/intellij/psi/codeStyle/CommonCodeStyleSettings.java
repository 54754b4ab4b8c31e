// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
	/** Indentation settings; the defaults are four spaces, no tabs. */
	public static class IndentOptions {
		public int INDENT_SIZE = 4;
		public int TAB_SIZE = 4;
		public boolean USE_TAB_CHARACTER = false;
	}
}
