// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/** An icon of a size that paints nothing. */
public final class EmptyIcon implements Icon {
    private final int width;
    private final int height;

    private EmptyIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static EmptyIcon create(int size) {
        // The size is unscaled here; the platform scales it.
        return new EmptyIcon(size, size);
    }

    public static EmptyIcon create(int width, int height) {
        return new EmptyIcon(width, height);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
