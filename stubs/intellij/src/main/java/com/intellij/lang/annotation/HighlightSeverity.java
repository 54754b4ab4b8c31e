// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.lang.annotation;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike the platform's class, which is Comparable by myVal, this stub has no compareTo, so
 * compare myVal directly.
 */
public class HighlightSeverity {
	public static final HighlightSeverity INFORMATION = new HighlightSeverity("INFORMATION", 10);
	public static final HighlightSeverity WEAK_WARNING = new HighlightSeverity("WEAK WARNING", 200);
	public static final HighlightSeverity WARNING = new HighlightSeverity("WARNING", 300);
	public static final HighlightSeverity ERROR = new HighlightSeverity("ERROR", 400);

	public final String myName;
	public final int myVal;

	public HighlightSeverity(@NotNull String name, int val) {
		this.myName = name;
		this.myVal = val;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HighlightSeverity && ((HighlightSeverity) o).myName.equals(myName)
				&& ((HighlightSeverity) o).myVal == myVal;
	}

	@Override
	public int hashCode() {
		return Objects.hash(myName, myVal);
	}

	@Override
	public String toString() {
		return myName;
	}
}
