// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.components;

import javax.swing.JScrollPane;
import java.awt.Component;

/** A plain JScrollPane. */
public class JBScrollPane extends JScrollPane {
    public JBScrollPane() {
    }

    public JBScrollPane(Component view) {
        super(view);
    }

    public JBScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
    }
}
