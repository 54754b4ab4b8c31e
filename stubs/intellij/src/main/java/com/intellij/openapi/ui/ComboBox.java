// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/** A plain JComboBox. */
public class ComboBox<E> extends JComboBox<E> {
    public ComboBox() {
    }

    public ComboBox(E[] items) {
        super(items);
    }

    public ComboBox(ComboBoxModel<E> model) {
        super(model);
    }
}
