// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.UserDataHolder;

/** The highlighters of a document or an editor (kept, not painted, by this stand-in). */
public interface MarkupModel extends UserDataHolder {
	Document getDocument();

	RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes,
			HighlighterTargetArea targetArea);

	void removeHighlighter(RangeHighlighter highlighter);

	void removeAllHighlighters();

	RangeHighlighter[] getAllHighlighters();
}
