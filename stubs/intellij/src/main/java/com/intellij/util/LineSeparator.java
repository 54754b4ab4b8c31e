// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util;

/** The three line separators. */
public enum LineSeparator {
	LF("\n"), CRLF("\r\n"), CR("\r");

	private final String separator;

	LineSeparator(String separator) {
		this.separator = separator;
	}

	public String getSeparatorString() {
		return separator;
	}

	/** The separator of the running system (from the line.separator property). */
	public static LineSeparator getSystemLineSeparator() {
		String s = System.lineSeparator();
		for (LineSeparator ls : values()) {
			if (ls.separator.equals(s)) {
				return ls;
			}
		}
		return LF;
	}
}
