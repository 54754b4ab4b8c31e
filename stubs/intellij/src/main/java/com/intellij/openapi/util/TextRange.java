// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.util;

/** An immutable [start, end) range of offsets. */
public class TextRange implements Segment {
	/**
	 * This stub keeps only part of the platform's TextRange; methods such as shiftRight, grown and
	 * intersects are absent.
	 */
	private final int startOffset;
	private final int endOffset;

	public TextRange(int startOffset, int endOffset) {
		if (startOffset > endOffset || startOffset < 0) {
			throw new IllegalArgumentException("Invalid range [" + startOffset + "," + endOffset + ")");
		}
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	public static TextRange create(int startOffset, int endOffset) {
		return new TextRange(startOffset, endOffset);
	}

	public static TextRange create(Segment segment) {
		return new TextRange(segment.getStartOffset(), segment.getEndOffset());
	}

	public static TextRange from(int offset, int length) {
		return new TextRange(offset, offset + length);
	}

	@Override
	public final int getStartOffset() {
		return startOffset;
	}

	@Override
	public final int getEndOffset() {
		return endOffset;
	}

	public final int getLength() {
		return endOffset - startOffset;
	}

	public boolean isEmpty() {
		return startOffset == endOffset;
	}

	/** True when start <= offset < end. */
	public boolean contains(int offset) {
		return startOffset <= offset && offset < endOffset;
	}

	public boolean contains(TextRange range) {
		return startOffset <= range.startOffset && range.endOffset <= endOffset;
	}

	public String substring(String text) {
		return text.substring(startOffset, endOffset);
	}

	public CharSequence subSequence(CharSequence text) {
		return text.subSequence(startOffset, endOffset);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextRange && ((TextRange) o).startOffset == startOffset
				&& ((TextRange) o).endOffset == endOffset;
	}

	@Override
	public int hashCode() {
		return startOffset * 31 + endOffset;
	}

	@Override
	public String toString() {
		return "(" + startOffset + "," + endOffset + ")";
	}
}
