// Part of the relocated LSP4J stand-in: the plug-in's additions to LSP4J 0.9.0 (relocated to com.privavik.eclipse.lsp4j).
package org.eclipse.lsp4j;

/**
 * Text around a position, captured on the sender's document so the receiver can re-anchor the position on its own copy.
 * Plain Gson-serialisable fields.
 */
public class PositionContext implements Cloneable {

	/** Text just before the position. */
	private String before;

	/** Text just after the position. */
	private String after;

	/** Offset of the position in the sender's document. */
	private int offset;

	/** Length of the sender's document when the context was captured. */
	private int length;

	/** The same document length counted with LF line separators (CRLF counted as one character). */
	private int unixLength;

	public String getBefore() {
		return before;
	}

	public void setBefore(String before) {
		this.before = before;
	}

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getUnixLength() {
		return unixLength;
	}

	public void setUnixLength(int unixLength) {
		this.unixLength = unixLength;
	}

	/** A shallow copy (all fields are immutable values); a {@link RangeContext} stays a RangeContext. */
	@Override
	public PositionContext clone() {
		try {
			return (PositionContext) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
