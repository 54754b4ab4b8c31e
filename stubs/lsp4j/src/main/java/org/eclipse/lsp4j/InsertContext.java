// Part of the relocated LSP4J stand-in: the plug-in's additions to LSP4J 0.9.0 (relocated to com.privavik.eclipse.lsp4j).
package org.eclipse.lsp4j;

/**
 * How far the start and the end of a completion edit lie from the re-anchored insertion point.
 */
public class InsertContext {

	private int startShift;

	private int endShift;

	public int getStartShift() {
		return startShift;
	}

	public void setStartShift(int startShift) {
		this.startShift = startShift;
	}

	public int getEndShift() {
		return endShift;
	}

	public void setEndShift(int endShift) {
		this.endShift = endShift;
	}
}
