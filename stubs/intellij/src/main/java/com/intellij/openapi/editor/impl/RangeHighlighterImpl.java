// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.TextAttributes;

import java.util.Objects;

/** A highlighter: a range marker with a layer, attributes, renderer and tooltip, kept by a MarkupModelImpl. */
public class RangeHighlighterImpl extends RangeMarkerImpl implements RangeHighlighterEx {
	private final MarkupModelImpl model;
	private final HighlighterTargetArea targetArea;
	private volatile int layer;
	private volatile TextAttributes textAttributes;
	private volatile CustomHighlighterRenderer customRenderer;
	private volatile Object errorStripeTooltip;

	RangeHighlighterImpl(MarkupModelImpl model, int startOffset, int endOffset, int layer,
			HighlighterTargetArea targetArea, TextAttributes textAttributes) {
		super(model.getDocument(), startOffset, endOffset);
		this.model = model;
		this.layer = layer;
		this.targetArea = targetArea;
		this.textAttributes = textAttributes;
	}

	@Override
	public int getLayer() {
		return layer;
	}

	@Override
	public void setLayer(int layer) {
		this.layer = layer;
	}

	@Override
	public HighlighterTargetArea getTargetArea() {
		return targetArea;
	}

	@Override
	public TextAttributes getTextAttributes() {
		return textAttributes;
	}

	@Override
	public void setTextAttributes(TextAttributes textAttributes) {
		if (!Objects.equals(this.textAttributes, textAttributes)) {
			this.textAttributes = textAttributes;
			model.fireAttributesChanged(this, false, true);
		}
	}

	@Override
	public CustomHighlighterRenderer getCustomRenderer() {
		return customRenderer;
	}

	@Override
	public void setCustomRenderer(CustomHighlighterRenderer renderer) {
		if (this.customRenderer != renderer) {
			this.customRenderer = renderer;
			model.fireAttributesChanged(this, true, false);
		}
	}

	@Override
	public Object getErrorStripeTooltip() {
		return errorStripeTooltip;
	}

	@Override
	public void setErrorStripeTooltip(Object tooltip) {
		if (!Objects.equals(this.errorStripeTooltip, tooltip)) {
			this.errorStripeTooltip = tooltip;
			model.fireAttributesChanged(this, false, false);
		}
	}

	MarkupModelImpl getModel() {
		return model;
	}

	/** Removing a highlighter from its model also disposes it. */
	@Override
	public void dispose() {
		model.removeHighlighter(this);
	}

	void invalidate() {
		super.dispose();
	}
}
