// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.ui;

import java.awt.Dimension;

/** A Dimension; the stand-in does not scale, so update() keeps the size. */
public class JBDimension extends Dimension {
    public JBDimension(int width, int height) {
        // Unscaled here; the platform's JBDimension scales.
        super(width, height);
    }

    public static JBDimension create(Dimension size) {
        return size instanceof JBDimension ? (JBDimension) size : new JBDimension(size.width, size.height);
    }

    /** Re-applies the display scale; without scaling there is nothing to do. */
    public void update() {
    }
}
