// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem.ex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Paints the background of an action button; the system look fills the rectangle with the colour. */
public abstract class ActionButtonLook {
    public static final ActionButtonLook SYSTEM_LOOK = new ActionButtonLook() {
    };

    public void paintLookBackground(Graphics g, Rectangle rect, Color color) {
        if (color == null) {
            return;
        }
        Color old = g.getColor();
        g.setColor(color);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
        g.setColor(old);
    }
}
