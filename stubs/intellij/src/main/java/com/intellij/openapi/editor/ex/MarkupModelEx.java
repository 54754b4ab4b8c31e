// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.impl.event.MarkupModelListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.util.Processor;

public interface MarkupModelEx extends MarkupModel {
	/** The listener is removed when parentDisposable is disposed. */
	void addMarkupModelListener(Disposable parentDisposable, MarkupModelListener listener);

	/** Gives the processor every highlighter that overlaps [startOffset, endOffset]; stops when it returns false. */
	boolean processRangeHighlightersOverlappingWith(int startOffset, int endOffset,
			Processor<? super RangeHighlighterEx> processor);
}
