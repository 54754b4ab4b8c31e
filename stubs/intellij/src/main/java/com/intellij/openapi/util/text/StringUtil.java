// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util.text;

public final class StringUtil {
	private StringUtil() {
	}

	/** Replaces every \r\n, \r and \n in the text with the given separator. */
	public static String convertLineSeparators(String text, String newSeparator) {
		return convertLineSeparators((CharSequence) text, newSeparator);
	}

	public static String convertLineSeparators(CharSequence text, String newSeparator) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				out.append(newSeparator);
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
			} else if (c == '\n') {
				out.append(newSeparator);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
