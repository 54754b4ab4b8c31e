// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui;

import com.intellij.ui.components.JBScrollPane;

import javax.swing.JScrollPane;
import java.awt.Component;

/** Makes scroll panes. */
public final class ScrollPaneFactory {
    private ScrollPaneFactory() {
    }

    public static JScrollPane createScrollPane(Component view) {
        return new JBScrollPane(view);
    }

    public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        return new JBScrollPane(view, vsbPolicy, hsbPolicy);
    }
}
