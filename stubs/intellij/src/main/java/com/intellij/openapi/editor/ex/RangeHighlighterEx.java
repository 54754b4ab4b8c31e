// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.RangeHighlighter;

public interface RangeHighlighterEx extends RangeHighlighter {
	void setLayer(int layer);
}
