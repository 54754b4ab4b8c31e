// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;
import java.awt.Dimension;

/** A row of buttons for the children of a group, made by {@link ActionManager#createActionToolbar}. */
public interface ActionToolbar {
    /**
     * Unscaled here; the platform scales it for the screen.
     */
    Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(22, 22);

    JComponent getComponent();

    /** The component whose data context the buttons' actions get. */
    void setTargetComponent(JComponent component);

    /** Runs the children's update now and shows the visible ones. */
    void updateActionsImmediately();
}
