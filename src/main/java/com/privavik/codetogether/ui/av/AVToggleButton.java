/*
 * A control button with an extra "connecting" look. When it is selected while enabled and flagged
 * intermediate, it shows a shared connecting icon. It also fixes its minimum size, paints its own
 * background whatever its state, and shows a hand cursor while hovered.
 */
package com.privavik.codetogether.ui.av;

import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.Icon;

public class AVToggleButton extends AVControlButton {

    /**
     * The icon is resolved once when the class loads, taking the dark or light folder from the
     * theme active at that moment.
     */
    private final static Icon intermediateIcon = IconLoader.getIcon(MessageFormat.format("/icons/av/{0}/{1}.svg",
            UIUtil.isUnderDarcula() ? "dark" : "light", "toggle-connecting"));

    public AVToggleButton(String iconQualifier, String tooltip, IActionPerformer actionPerformer) {
        super(iconQualifier, tooltip, actionPerformer);
    }

    /**
     * This flag is read only by setSelected, so it takes effect only if set before setSelected is
     * called.
     */
    private boolean isIntermediateState;
    public void setIntermediateState(boolean isIntermediateState) {
        this.isIntermediateState = isIntermediateState;
    }
    public boolean isIntermediateState() {
        return isIntermediateState;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Outside the selected, enabled and intermediate case, the icon is left as the inherited
        // setSelected made it.
        if (selected && isEnabled() && isIntermediateState())
            setIcon(intermediateIcon);
        else
            return;
    }

    @Override
    protected JBDimension getMinimumButtonSize() {
        // The 32x24 size is scaled by JBUI for the current display.
        return JBDimension.create(JBUI.size(32, 24));
    }

    @Override
    protected Color getBackgroundColor(int state) {
        // The state argument is ignored, so the background never changes with the button state.
        return getBackground();
    }

    /**
     * The cursor in use at construction is captured for restoring on exit.
     */
    private final Cursor defaultCursor = getCursor();
    @Override
    protected void processMouseEvent(MouseEvent event) {
        super.processMouseEvent(event);
        // If the inherited handling consumed the event, the cursor is left unchanged.
        if (event.isConsumed())
            return;
        switch (event.getID()) {
            case MouseEvent.MOUSE_ENTERED:
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                break;
            case MouseEvent.MOUSE_EXITED:
                setCursor(defaultCursor);
                break;
            default:
                return;
        }
    }

}
