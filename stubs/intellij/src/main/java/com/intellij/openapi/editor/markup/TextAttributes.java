// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/** Colors, font type (java.awt.Font style) and effect of highlighted text. */
public class TextAttributes {
	/**
	 * Unlike the platform's TextAttributes, which compares attributes by value in equals and
	 * hashCode, this stub overrides neither, so two instances holding the same colors, effect and
	 * font type are not equal.
	 */
	private Color foregroundColor;
	private Color backgroundColor;
	private Color effectColor;
	private EffectType effectType;
	private int fontType;

	public TextAttributes() {
	}

	public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, EffectType effectType,
			int fontType) {
		this.foregroundColor = foregroundColor;
		this.backgroundColor = backgroundColor;
		this.effectColor = effectColor;
		this.effectType = effectType;
		this.fontType = fontType;
	}

	public static TextAttributes fromFlyweight(AttributesFlyweight flyweight) {
		return new TextAttributes(flyweight.getForeground(), flyweight.getBackground(), flyweight.getEffectColor(),
				flyweight.getEffectType(), flyweight.getFontType());
	}

	public Color getForegroundColor() {
		return foregroundColor;
	}

	public void setForegroundColor(Color color) {
		this.foregroundColor = color;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color color) {
		this.backgroundColor = color;
	}

	public Color getEffectColor() {
		return effectColor;
	}

	public void setEffectColor(Color color) {
		this.effectColor = color;
	}

	public EffectType getEffectType() {
		return effectType;
	}

	public void setEffectType(EffectType effectType) {
		this.effectType = effectType;
	}

	public int getFontType() {
		return fontType;
	}

	public void setFontType(int fontType) {
		this.fontType = fontType;
	}
}
