// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Immutable text attributes: colors, font type and effects. */
public final class AttributesFlyweight {
	private final Color foreground;
	private final Color background;
	private final int fontType;
	private final Color effectColor;
	private final EffectType effectType;
	private final Map<EffectType, Color> additionalEffects;
	private final Color errorStripeColor;

	private AttributesFlyweight(Color foreground, Color background, int fontType, Color effectColor,
			EffectType effectType, Map<EffectType, Color> additionalEffects, Color errorStripeColor) {
		this.foreground = foreground;
		this.background = background;
		this.fontType = fontType;
		this.effectColor = effectColor;
		this.effectType = effectType;
		this.additionalEffects = additionalEffects == null || additionalEffects.isEmpty() ? Collections.emptyMap()
				: Collections.unmodifiableMap(new EnumMap<>(additionalEffects));
		this.errorStripeColor = errorStripeColor;
	}

	public static AttributesFlyweight create(Color foreground, Color background, int fontType, Color effectColor,
			EffectType effectType, Map<EffectType, Color> additionalEffects, Color errorStripeColor) {
		// Each call builds a new object, and this stub does not override equals, so equal values
		// give distinct, unequal instances; the platform caches one shared instance for each set
		// of values.
		return new AttributesFlyweight(foreground, background, fontType, effectColor, effectType, additionalEffects,
				errorStripeColor);
	}

	public Color getForeground() {
		return foreground;
	}

	public Color getBackground() {
		return background;
	}

	public int getFontType() {
		return fontType;
	}

	public Color getEffectColor() {
		return effectColor;
	}

	public EffectType getEffectType() {
		return effectType;
	}

	public Map<EffectType, Color> getAdditionalEffects() {
		return additionalEffects;
	}

	public Color getErrorStripeColor() {
		return errorStripeColor;
	}
}
