// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.UserDataHolderBase;

/**
 * A range that follows the changes of its document: text inserted before it shifts it, text
 * inserted at its start or end stays outside it, and deleting all of a non-empty range makes it
 * invalid.
 */
public class RangeMarkerImpl extends UserDataHolderBase implements RangeMarker {
	private final Document document;
	private volatile int startOffset;
	private volatile int endOffset;
	private volatile boolean valid = true;

	RangeMarkerImpl(Document document, int startOffset, int endOffset) {
		if (startOffset < 0 || startOffset > endOffset || endOffset > document.getTextLength()) {
			throw new IllegalArgumentException("Wrong range [" + startOffset + "," + endOffset + "] for text length "
					+ document.getTextLength());
		}
		this.document = document;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public int getStartOffset() {
		return startOffset;
	}

	@Override
	public int getEndOffset() {
		return endOffset;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public void dispose() {
		valid = false;
	}

	/** Sets a new range (used when a highlighter is added again). */
	void setRange(int start, int end) {
		this.startOffset = start;
		this.endOffset = end;
		this.valid = true;
	}

	synchronized void documentChanged(int offset, int oldLength, int newLength) {
		int start = startOffset;
		int end = endOffset;
		int changeEnd = offset + oldLength;
		if (oldLength > 0 && start < end && offset <= start && end <= changeEnd) {
			valid = false;
			return;
		}
		startOffset = move(start, offset, changeEnd, newLength, true);
		endOffset = Math.max(startOffset, move(end, offset, changeEnd, newLength, false));
	}

	private static int move(int position, int offset, int changeEnd, int newLength, boolean isStart) {
		if (position < offset) {
			return position;
		}
		if (position > changeEnd || (position == changeEnd && changeEnd > offset)) {
			return position + newLength - (changeEnd - offset);
		}
		if (offset == changeEnd) {
			// pure insertion at the position: the start moves right, the end stays
			return isStart ? position + newLength : position;
		}
		// inside the replaced text
		return isStart ? offset : offset + newLength;
	}

	@Override
	public String toString() {
		return "RangeMarker[" + startOffset + "," + endOffset + (valid ? "]" : ", invalid]");
	}
}
