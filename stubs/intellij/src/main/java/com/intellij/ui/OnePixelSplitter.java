// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/** A split pane with a thin divider; vertical puts the first component above the second. */
public class OnePixelSplitter extends JSplitPane {
    public OnePixelSplitter() {
        this(false, 0.5f);
    }

    public OnePixelSplitter(boolean vertical, float proportion) {
        super(vertical ? VERTICAL_SPLIT : HORIZONTAL_SPLIT);
        setDividerSize(1);
        // This only shares out extra space; the platform's splitter sizes the first component to
        // this proportion.
        setResizeWeight(proportion);
        setBorder(null);
        setContinuousLayout(true);
    }

    public void setFirstComponent(JComponent component) {
        setLeftComponent(component);
    }

    public void setSecondComponent(JComponent component) {
        setRightComponent(component);
    }

    public JComponent getFirstComponent() {
        return (JComponent) getLeftComponent();
    }

    public JComponent getSecondComponent() {
        return (JComponent) getRightComponent();
    }
}
