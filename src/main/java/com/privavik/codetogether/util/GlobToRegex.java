package com.privavik.codetogether.util;

import java.util.regex.Pattern;

/**
 * Turns a .gitignore-style glob into a regular expression that is matched (whole, with
 * {@code matcher(path).matches()}) against a '/'-separated path relative to a base directory,
 * such as "src/main/App.java".
 * <ul>
 * <li>{@code *} matches within one path segment, {@code ?} one character other than '/'.</li>
 * <li>{@code **} matches across segments: a leading {@code **}/ any leading directories, a middle
 * /{@code **}/ zero or more directories, a trailing /{@code **} everything inside.</li>
 * <li>{@code [abc]}, {@code [a-z]}, {@code [!a]} or {@code [^a]} match one character;
 * {@code {a,b}} matches either alternative (may nest); a backslash escapes the next character.</li>
 * <li>A glob without a '/' (other than a trailing one) matches at any depth, like "*.log"
 * matching "a/b/c.log"; with one it is anchored to the base, a leading '/' only anchoring.</li>
 * <li>A trailing '/' is dropped (a path cannot tell a directory here), and a glob that matches a
 * directory also matches everything below it.</li>
 * </ul>
 */
public class GlobToRegex {

	private GlobToRegex() {
	}

	/**
	 * @throws java.util.regex.PatternSyntaxException
	 *             for globs that make no valid expression, such as an unclosed '['
	 */
	public static Pattern toRegexPattern(String glob, boolean caseSensitive) {
		// UNICODE_CASE extends case folding to non-ASCII letters; CASE_INSENSITIVE alone folds
		// only ASCII.
		int flags = caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		return Pattern.compile(toRegex(glob), flags);
	}

	private static String toRegex(String glob) {
		String g = glob;
		// A leading "./" only marks the base, like a leading '/'.
		if (g.startsWith("./")) {
			g = g.substring(2);
		}
		// The loop stops at a lone "/" and at an escaped "\/", whose slash is literal.
		while (g.length() > 1 && g.endsWith("/") && !g.endsWith("\\/")) {
			g = g.substring(0, g.length() - 1);
		}

		// This is computed before the leading '/' is removed, so "/build" stays anchored even
		// though it has no other slash.
		boolean anchored = g.indexOf('/') >= 0;
		if (g.startsWith("/")) {
			g = g.substring(1);
		}

		StringBuilder regex = new StringBuilder();
		if (!anchored && !g.startsWith("**")) {
			// no slash: the glob may match the name at any depth
			regex.append("(?:.*/)?");
		}
		translate(g, regex);
		// a matched directory takes everything below it along
		regex.append("(?:/.*)?");
		return regex.toString();
	}

	private static void translate(String g, StringBuilder regex) {
		int braces = 0;
		int len = g.length();
		for (int i = 0; i < len; i++) {
			char c = g.charAt(i);
			switch (c) {
				case '*':
					// A run of three or more stars is read as one "**".
					if (i + 1 < len && g.charAt(i + 1) == '*') {
						int end = i + 2;
						while (end < len && g.charAt(end) == '*') {
							end++;
						}
						boolean segmentStart = i == 0 || g.charAt(i - 1) == '/';
						boolean followedBySlash = end < len && g.charAt(end) == '/';
						if (segmentStart && followedBySlash) {
							// "**/": zero or more directories
							regex.append("(?:.*/)?");
							// i lands on the slash and the loop's i++ steps past it, so the slash
							// is not emitted a second time.
							i = end; // consumes the slash
						} else if (segmentStart && end == len && i > 0) {
							// trailing "/**": everything inside the directory, not the directory
							// itself ("/" was appended just before)
							regex.append(".+");
							i = end - 1;
						} else {
							regex.append(".*");
							i = end - 1;
						}
					} else {
						regex.append("[^/]*");
					}
					break;
				case '?':
					regex.append("[^/]");
					break;
				case '[':
					i = translateClass(g, i, regex);
					break;
				case '{':
					braces++;
					regex.append("(?:");
					break;
				case '}':
					// A '}' with no open '{' is literal.
					if (braces > 0) {
						braces--;
						regex.append(')');
					} else {
						regex.append("\\}");
					}
					break;
				case ',':
					// Commas split alternatives only inside braces, e.g. "{a,b}" becomes
					// "(?:a|b)".
					if (braces > 0) {
						regex.append('|');
					} else {
						regex.append(',');
					}
					break;
				case '\\':
					if (i + 1 < len) {
						i++;
						appendLiteral(g.charAt(i), regex);
					} else {
						// A trailing backslash matches a backslash.
						regex.append("\\\\");
					}
					break;
				default:
					appendLiteral(c, regex);
			}
		}
		// unclosed braces: close them so the expression stays valid
		while (braces-- > 0) {
			regex.append(')');
		}
	}

	/**
	 * Translates the bracket expression starting at g[start] and returns the index of its closing
	 * ']'. A '[' without a closing ']' stands for itself.
	 */
	private static int translateClass(String g, int start, StringBuilder regex) {
		int len = g.length();
		int i = start + 1;
		StringBuilder cls = new StringBuilder("[");
		if (i < len && (g.charAt(i) == '!' || g.charAt(i) == '^')) {
			cls.append('^');
			i++;
		}
		boolean first = true;
		for (; i < len; i++) {
			char c = g.charAt(i);
			// A ']' right after '[' or after the negation is a member of the class, as in "[]a]".
			if (c == ']' && !first) {
				cls.append(']');
				regex.append(cls);
				return i;
			}
			first = false;
			if (c == '\\' && i + 1 < len) {
				i++;
				c = g.charAt(i);
				cls.append('\\').append(c);
			} else if (c == '[' || c == ']' || c == '&' || c == '\\') {
				cls.append('\\').append(c);
			} else {
				cls.append(c);
			}
		}
		// With no closing ']', a literal '[' is emitted and start is returned, so the characters
		// after it are translated normally.
		appendLiteral('[', regex);
		return start;
	}

	private static void appendLiteral(char c, StringBuilder regex) {
		// Java treats a backslash before any non-letter as a literal, so escaping extra characters
		// such as '-' or '=' changes nothing.
		if ("\\.[]{}()<>*+-=!?^$|".indexOf(c) >= 0) {
			regex.append('\\');
		}
		regex.append(c);
	}
}
