// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.components.panels;

import javax.swing.JPanel;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

/** A JPanel that does not paint its background. */
public class NonOpaquePanel extends JPanel {
    public NonOpaquePanel() {
        // Flow layout here; the platform's NonOpaquePanel defaults to BorderLayout.
        this(new FlowLayout());
    }

    public NonOpaquePanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}
