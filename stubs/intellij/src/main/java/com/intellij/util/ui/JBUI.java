// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.ui;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;
import java.awt.Color;

/** Sizes, insets, borders and theme colours; the stand-in does not scale. */
public final class JBUI {
    private JBUI() {
    }

    /**
     * Returns the value unchanged, unlike the platform, whose scale multiplies it by the current
     * user scale factor for HiDPI displays.
     */
    public static int scale(int value) {
        return value;
    }

    public static JBDimension size(int width, int height) {
        return new JBDimension(width, height);
    }

    /**
     * These insets and sizes keep the values as given, where the platform scales them the same way
     * as scale.
     */
    public static JBInsets insets(int all) {
        return new JBInsets(all, all, all, all);
    }

    public static JBInsets insets(int topBottom, int leftRight) {
        return new JBInsets(topBottom, leftRight, topBottom, leftRight);
    }

    public static JBInsets insets(int top, int left, int bottom, int right) {
        return new JBInsets(top, left, bottom, right);
    }

    public static JBInsets insetsTop(int top) {
        return new JBInsets(top, 0, 0, 0);
    }

    public static JBInsets emptyInsets() {
        return new JBInsets(0, 0, 0, 0);
    }

    /** Borders. */
    public static final class Borders {
        private Borders() {
        }

        public static Border empty() {
            return BorderFactory.createEmptyBorder();
        }

        public static Border empty(int all) {
            return BorderFactory.createEmptyBorder(all, all, all, all);
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return BorderFactory.createEmptyBorder(top, left, bottom, right);
        }
    }

    /** Colours of the current theme, from UIManager where it has them. */
    public static final class CurrentTheme {
        private CurrentTheme() {
        }

        public static final class ActionButton {
            private ActionButton() {
            }

            public static Color pressedBackground() {
                return color("ActionButton.pressedBackground", new Color(0xCFCFCF));
            }

            public static Color hoverBackground() {
                return color("ActionButton.hoverBackground", new Color(0xDFDFDF));
            }
        }

        public static final class Popup {
            private Popup() {
            }

            public static Color headerBackground(boolean active) {
                return color(active ? "Popup.Header.activeBackground" : "Popup.Header.inactiveBackground",
                        active ? new Color(0xE6E6E6) : new Color(0xEDEDED));
            }
        }

        private static Color color(String key, Color fallback) {
            Color color = UIManager.getColor(key);
            return color != null ? color : fallback;
        }
    }
}
