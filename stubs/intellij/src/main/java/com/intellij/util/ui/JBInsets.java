// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

/** Insets, with helpers to grow a size or shrink a rectangle by insets. */
public class JBInsets extends Insets {
    public JBInsets(int top, int left, int bottom, int right) {
        // Unscaled here; the platform scales each inset.
        super(top, left, bottom, right);
    }

    public static void addTo(Dimension size, Insets insets) {
        if (insets != null) {
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;
        }
    }

    public static void removeFrom(Rectangle rect, Insets insets) {
        if (insets != null) {
            rect.x += insets.left;
            rect.y += insets.top;
            rect.width -= insets.left + insets.right;
            rect.height -= insets.top + insets.bottom;
        }
    }
}
