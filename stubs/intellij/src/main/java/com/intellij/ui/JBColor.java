// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui;

import com.intellij.util.ui.UIUtil;

import javax.swing.UIManager;
import java.awt.Color;
import java.util.function.Supplier;

/**
 * A colour with a light and a dark variant; the variant is chosen when the colour is made, from
 * {@link UIUtil#isUnderDarcula()}.
 */
public class JBColor extends Color {
    public static final JBColor red = new JBColor(Color.red, Color.red);
    public static final JBColor RED = red;
    public static final JBColor blue = new JBColor(Color.blue, Color.blue);
    public static final JBColor BLUE = blue;
    public static final JBColor white = new JBColor(Color.white, Color.white);
    public static final JBColor WHITE = white;
    public static final JBColor black = new JBColor(Color.black, Color.black);
    public static final JBColor BLACK = black;
    public static final JBColor lightGray = new JBColor(Color.lightGray, Color.lightGray);
    public static final JBColor LIGHT_GRAY = lightGray;
    public static final JBColor gray = new JBColor(Color.gray, Color.gray);
    public static final JBColor GRAY = gray;
    public static final JBColor PanelBackground = namedColor("Panel.background", new JBColor(new Color(0xF2F2F2), new Color(0x3C3F41)));

    public JBColor(Color regular, Color dark) {
        super((UIUtil.isUnderDarcula() ? dark : regular).getRGB(), true);
    }

    public JBColor(int regularRgb, int darkRgb) {
        this(new Color(regularRgb), new Color(darkRgb));
    }

    public JBColor(Supplier<? extends Color> supplier) {
        // Called once here; the platform calls the supplier on every use.
        super(supplier.get().getRGB(), true);
    }

    /** The UIManager colour of that name, else the default. */
    public static JBColor namedColor(String name, Color defaultColor) {
        // Also read only once, not on every use as in the platform.
        Color color = UIManager.getColor(name);
        Color chosen = color != null ? color : defaultColor;
        return new JBColor(chosen, chosen);
    }

    public static JBColor namedColor(String name, int defaultRgb) {
        return namedColor(name, new Color(defaultRgb));
    }

    public static Color border() {
        return namedColor("Component.borderColor", new JBColor(Color.lightGray, Color.darkGray));
    }
}
