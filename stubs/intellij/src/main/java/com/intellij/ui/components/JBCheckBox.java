// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.components;

import javax.swing.JCheckBox;

/** A plain JCheckBox. */
public class JBCheckBox extends JCheckBox {
    public JBCheckBox() {
    }

    public JBCheckBox(String text) {
        super(text);
    }

    public JBCheckBox(String text, boolean selected) {
        super(text, selected);
    }
}
