// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

/** A zero-based line and column in a document. */
public class LogicalPosition implements Comparable<LogicalPosition> {
	public final int line;
	public final int column;

	public LogicalPosition(int line, int column) {
		// Negatives become 0 here; the platform's LogicalPosition throws IllegalArgumentException
		// for them instead.
		this.line = Math.max(0, line);
		this.column = Math.max(0, column);
	}

	@Override
	public int compareTo(LogicalPosition o) {
		return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LogicalPosition && ((LogicalPosition) o).line == line && ((LogicalPosition) o).column == column;
	}

	@Override
	public int hashCode() {
		return line * 31 + column;
	}

	@Override
	public String toString() {
		return "LogicalPosition: (" + line + ", " + column + ")";
	}
}
