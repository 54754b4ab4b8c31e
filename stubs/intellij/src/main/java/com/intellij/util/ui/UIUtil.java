// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.util.ui;

import javax.swing.Icon;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import java.awt.Color;
import java.awt.Component;

/** Plain Swing look-ups. */
public final class UIUtil {
    private UIUtil() {
    }

    /** Whether the installed look and feel is a dark (Darcula) one. */
    public static boolean isUnderDarcula() {
        return UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().contains("Darcula");
    }

    public static Color getListSelectionBackground(boolean focused) {
        Color color = UIManager.getColor(focused ? "List.selectionBackground" : "List.selectionInactiveBackground");
        if (color == null) {
            color = UIManager.getColor("List.selectionBackground");
        }
        return color != null ? color : new Color(0x2675BF);
    }

    public static JRootPane getRootPane(Component component) {
        return SwingUtilities.getRootPane(component);
    }

    public static Icon getWarningIcon() {
        return optionPaneIcon("OptionPane.warningIcon");
    }

    public static Icon getErrorIcon() {
        return optionPaneIcon("OptionPane.errorIcon");
    }

    public static Icon getInformationIcon() {
        return optionPaneIcon("OptionPane.informationIcon");
    }

    public static Icon getQuestionIcon() {
        return optionPaneIcon("OptionPane.questionIcon");
    }

    private static Icon optionPaneIcon(String key) {
        Icon icon = UIManager.getIcon(key);
        return icon != null ? icon : EmptyIcon.create(32);
    }
}
