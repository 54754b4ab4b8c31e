// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.awt;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Point;

/** A point in the coordinates of a component, convertible to another component's or the screen's. */
public class RelativePoint {
    private final Component component;
    private final Point point;

    public RelativePoint(Component component, Point point) {
        this.component = component;
        this.point = new Point(point);
    }

    public Component getComponent() {
        return component;
    }

    public Point getPoint() {
        return new Point(point);
    }

    public Point getPoint(Component target) {
        return SwingUtilities.convertPoint(component, point, target);
    }

    public Point getScreenPoint() {
        Point p = new Point(point);
        SwingUtilities.convertPointToScreen(p, component);
        return p;
    }
}
