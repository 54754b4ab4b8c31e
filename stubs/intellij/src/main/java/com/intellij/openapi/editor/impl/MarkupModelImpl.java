// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.impl.event.MarkupModelListener;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the highlighters of a document (or of one editor) and tells its listeners when one is
 * added, changed or removed. Highlighters follow the document's changes; nothing is painted.
 */
public class MarkupModelImpl extends UserDataHolderBase implements MarkupModelEx {
	private final DocumentImpl document;
	private final List<RangeHighlighterImpl> highlighters = new CopyOnWriteArrayList<>();
	private final List<MarkupModelListener> listeners = new CopyOnWriteArrayList<>();

	public MarkupModelImpl(DocumentImpl document) {
		this.document = document;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer,
			TextAttributes textAttributes, HighlighterTargetArea targetArea) {
		RangeHighlighterImpl highlighter = new RangeHighlighterImpl(this, startOffset, endOffset, layer, targetArea,
				textAttributes);
		document.registerMarker(highlighter);
		highlighters.add(highlighter);
		for (MarkupModelListener listener : listeners) {
			listener.afterAdded(highlighter);
		}
		return highlighter;
	}

	/** Adds a highlighter of this model again (after removeHighlighter) with a new range and layer. */
	public void addRangeHighlighter(RangeHighlighterEx highlighter, int startOffset, int endOffset,
			boolean greedyToLeft, boolean greedyToRight, int layer) {
		// The greedyToLeft and greedyToRight arguments are ignored in this stub; the platform uses
		// them to decide whether text inserted at the range's edges joins the range.
		if (!(highlighter instanceof RangeHighlighterImpl) || ((RangeHighlighterImpl) highlighter).getModel() != this) {
			throw new IllegalArgumentException("Not a highlighter of this model: " + highlighter);
		}
		RangeHighlighterImpl impl = (RangeHighlighterImpl) highlighter;
		impl.setRange(startOffset, endOffset);
		impl.setLayer(layer);
		if (!highlighters.contains(impl)) {
			document.registerMarker(impl);
			highlighters.add(impl);
		}
		for (MarkupModelListener listener : listeners) {
			listener.afterAdded(impl);
		}
	}

	@Override
	public void removeHighlighter(RangeHighlighter highlighter) {
		if (!(highlighter instanceof RangeHighlighterImpl) || !highlighters.contains(highlighter)) {
			return;
		}
		RangeHighlighterImpl impl = (RangeHighlighterImpl) highlighter;
		for (MarkupModelListener listener : listeners) {
			listener.beforeRemoved(impl);
		}
		highlighters.remove(impl);
		impl.invalidate();
	}

	@Override
	public void removeAllHighlighters() {
		for (RangeHighlighterImpl highlighter : new ArrayList<>(highlighters)) {
			removeHighlighter(highlighter);
		}
	}

	@Override
	public RangeHighlighter[] getAllHighlighters() {
		return highlighters.stream().filter(RangeHighlighterImpl::isValid).toArray(RangeHighlighter[]::new);
	}

	@Override
	public void addMarkupModelListener(Disposable parentDisposable, MarkupModelListener listener) {
		listeners.add(listener);
		Disposer.register(parentDisposable, () -> listeners.remove(listener));
	}

	@Override
	public boolean processRangeHighlightersOverlappingWith(int startOffset, int endOffset,
			Processor<? super RangeHighlighterEx> processor) {
		for (RangeHighlighterImpl highlighter : highlighters) {
			if (highlighter.isValid() && highlighter.getStartOffset() <= endOffset
					&& highlighter.getEndOffset() >= startOffset && !processor.process(highlighter)) {
				return false;
			}
		}
		return true;
	}

	void fireAttributesChanged(RangeHighlighterImpl highlighter, boolean renderersChanged,
			boolean fontStyleOrColorChanged) {
		if (!highlighters.contains(highlighter)) {
			return;
		}
		for (MarkupModelListener listener : listeners) {
			listener.attributesChanged(highlighter, renderersChanged, fontStyleOrColorChanged);
		}
	}
}
