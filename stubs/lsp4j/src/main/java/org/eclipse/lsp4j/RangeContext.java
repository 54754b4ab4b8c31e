// Part of the relocated LSP4J stand-in: the plug-in's additions to LSP4J 0.9.0 (relocated to com.privavik.eclipse.lsp4j).
package org.eclipse.lsp4j;

/**
 * The context of a range: the context of its start position, plus the range length counted with LF line separators,
 * so the receiver can rebuild the range from the re-anchored start.
 */
public class RangeContext extends PositionContext {

	/** Length of the range counted with LF line separators (CRLF counted as one character). */
	private int unixRangeLength;

	public int getUnixRangeLength() {
		return unixRangeLength;
	}

	public void setUnixRangeLength(int unixRangeLength) {
		this.unixRangeLength = unixRangeLength;
	}
}
