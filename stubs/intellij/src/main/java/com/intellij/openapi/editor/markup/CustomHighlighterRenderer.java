// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

import java.awt.Graphics;

@FunctionalInterface
public interface CustomHighlighterRenderer {
	void paint(Editor editor, RangeHighlighter highlighter, Graphics g);
}
