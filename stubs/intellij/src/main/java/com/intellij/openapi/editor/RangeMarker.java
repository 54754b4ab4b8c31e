// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

/** A range of a document that moves with the document's changes. */
public interface RangeMarker extends Segment, UserDataHolder {
	Document getDocument();

	@Override
	int getStartOffset();

	@Override
	int getEndOffset();

	boolean isValid();

	default TextRange getTextRange() {
		return new TextRange(getStartOffset(), getEndOffset());
	}

	void dispose();
}
