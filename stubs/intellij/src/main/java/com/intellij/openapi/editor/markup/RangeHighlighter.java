// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;

public interface RangeHighlighter extends RangeMarker {
	int getLayer();

	HighlighterTargetArea getTargetArea();

	TextAttributes getTextAttributes();

	void setTextAttributes(TextAttributes textAttributes);

	CustomHighlighterRenderer getCustomRenderer();

	void setCustomRenderer(CustomHighlighterRenderer renderer);

	Object getErrorStripeTooltip();

	void setErrorStripeTooltip(Object tooltip);
}
