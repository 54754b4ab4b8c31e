// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

/** A major.minor.bugfix version; parseVersion reads the leading numbers of a dotted string. */
public final class Version implements Comparable<Version> {
	public final int major;
	public final int minor;
	public final int bugfix;

	public Version(int major, int minor, int bugfix) {
		this.major = major;
		this.minor = minor;
		this.bugfix = bugfix;
	}

	/** Returns null when the text does not start with a number. */
	public static Version parseVersion(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.trim().split("[._ -]");
		int[] numbers = new int[3];
		int found = 0;
		for (String part : parts) {
			if (found == 3) {
				break;
			}
			int end = 0;
			while (end < part.length() && Character.isDigit(part.charAt(end))) {
				end++;
			}
			if (end == 0) {
				break;
			}
			try {
				numbers[found++] = Integer.parseInt(part.substring(0, end));
			} catch (NumberFormatException e) {
				break;
			}
			if (end < part.length()) {
				break;
			}
		}
		return found == 0 ? null : new Version(numbers[0], numbers[1], numbers[2]);
	}

	public boolean lessThan(int major, int... rest) {
		return compareTo(major, rest) < 0;
	}

	public int compareTo(int major, int... rest) {
		return compareTo(new Version(major, rest.length > 0 ? rest[0] : 0, rest.length > 1 ? rest[1] : 0));
	}

	@Override
	public int compareTo(Version o) {
		if (major != o.major) {
			return Integer.compare(major, o.major);
		}
		if (minor != o.minor) {
			return Integer.compare(minor, o.minor);
		}
		return Integer.compare(bugfix, o.bugfix);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + bugfix;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + bugfix;
	}
}
