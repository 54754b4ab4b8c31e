// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

/** Icons painted on top of each other, each layer with its own offset. */
public class LayeredIcon implements Icon {
    private final Icon[] icons;
    private final int[] hShifts;
    private final int[] vShifts;

    public LayeredIcon(int layerCount) {
        icons = new Icon[layerCount];
        hShifts = new int[layerCount];
        vShifts = new int[layerCount];
    }

    public void setIcon(Icon icon, int layer) {
        setIcon(icon, layer, 0, 0);
    }

    public void setIcon(Icon icon, int layer, int hShift, int vShift) {
        icons[layer] = icon;
        hShifts[layer] = hShift;
        vShifts[layer] = vShift;
    }

    public Icon getIcon(int layer) {
        return icons[layer];
    }

    private int minX() {
        int min = 0;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                min = Math.min(min, hShifts[i]);
            }
        }
        return min;
    }

    private int minY() {
        int min = 0;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                min = Math.min(min, vShifts[i]);
            }
        }
        return min;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        int dx = -minX();
        int dy = -minY();
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                icons[i].paintIcon(c, g, x + dx + hShifts[i], y + dy + vShifts[i]);
            }
        }
    }

    @Override
    public int getIconWidth() {
        int max = 0;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                max = Math.max(max, hShifts[i] + icons[i].getIconWidth());
            }
        }
        return max - minX();
    }

    @Override
    public int getIconHeight() {
        int max = 0;
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                max = Math.max(max, vShifts[i] + icons[i].getIconHeight());
            }
        }
        return max - minY();
    }
}
