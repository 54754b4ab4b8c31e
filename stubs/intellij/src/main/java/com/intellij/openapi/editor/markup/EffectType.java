// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.markup;

/**
 * This holds fewer constants than the platform's EffectType.
 */
public enum EffectType {
	LINE_UNDERSCORE,
	WAVE_UNDERSCORE,
	BOXED,
	STRIKEOUT
}
