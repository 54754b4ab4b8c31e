/*
 * A Swing button that acts as a toggle for audio and video controls. It picks one of three icon
 * families (default, on, off) from its selected and enabled state, with a light and a dark variant
 * of each, and paints a toolbar-like background for pressed, hover and selected states. The
 * constructor loads all six SVG icons and sets up a click listener. That listener first reports
 * the current selection to the IActionPerformer and then flips it. Mouse events keep pressed and
 * rollover flags, which computeState turns into a small state code, and getBackgroundColor maps
 * that code to a theme color.
 */
package com.privavik.codetogether.ui.av;

import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.ex.ActionButtonLook;
import com.intellij.openapi.keymap.impl.IdeMouseEventDispatcher;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;

public class AVControlButton extends JButton {
    /**
     * Called on every click with the selection as it stood before the click; any toggle happens
     * afterwards.
     */
    public interface IActionPerformer {
        void perform(boolean isSelected);
    }

    private final IActionPerformer actionPerformer;
    private boolean myMouseDown;
    private boolean myRollover;
    private JBDimension myMinimumButtonSize;
    private JBInsets myInsets;

    private Icon defaultIcon;
    private Icon darkDefaultIcon;
    private Icon onIcon;
    private Icon darkOnIcon;
    private Icon offIcon;
    private Icon darkOffIcon;
    /**
     * When false, the pressed and selected states paint the plain panel background instead of the
     * pressed color, so only the icon shows selection.
     */
    private boolean isSelectionPainted = true;

    public AVControlButton(String iconQualifier, String tooltip, IActionPerformer actionPerformer) {
        // For qualifier "mic" this resolves to "/icons/av/light/mic.svg", and the on variant below
        // to "/icons/av/light/mic-on.svg".
        this.defaultIcon = IconLoader.getIcon(MessageFormat.format("/icons/av/{0}/{1}.svg", "light", iconQualifier));
        this.darkDefaultIcon = IconLoader.getIcon(MessageFormat.format("/icons/av/{0}/{1}.svg", "dark", iconQualifier));

        this.onIcon = IconLoader.getIcon(MessageFormat.format("/icons/av/{0}/{1}.svg", "light", iconQualifier + "-on"));
        this.darkOnIcon = IconLoader.getIcon(MessageFormat.format("/icons/av/{0}/{1}.svg", "dark", iconQualifier + "-on"));

        this.offIcon = IconLoader.getIcon(MessageFormat.format("/icons/av/{0}/{1}.svg", "light", iconQualifier + "-off"));
        this.darkOffIcon = IconLoader.getIcon(MessageFormat.format("/icons/av/{0}/{1}.svg", "dark", iconQualifier + "-off"));

        this.actionPerformer = actionPerformer;

        myInsets = JBUI.emptyInsets();
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(final FocusEvent event) {
                repaint();
            }

            @Override
            public void focusLost(final FocusEvent event) {
                repaint();
            }
        });

        // The selection flips only when focus painting is on, so a button with
        // setFocusPainted(false) keeps whatever selection its owner sets.
        addActionListener((e) -> {
            actionPerformer.perform(isSelected());
            if (isFocusPainted()) {
                setSelected(!isSelected());
            }
        });

        setIcon(UIUtil.isUnderDarcula() ? darkOffIcon : defaultIcon);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setToolTipText(tooltip);
        setBorder(JBUI.Borders.empty());
    }

    public void setSelectionPainted(boolean isSelectionPainted) {
        this.isSelectionPainted = isSelectionPainted;
    }

    /**
     * Chooses the icon before storing the flag: enabled and selected gives the on icon, enabled
     * and unselected gives the off icon, and disabled gives the default icon. Each has a dark
     * variant under Darcula.
     */
    @Override
    public void setSelected(boolean selected) {
        if (selected && isEnabled()) {
            setIcon(UIUtil.isUnderDarcula() ? darkOnIcon : onIcon);
        } else if (!selected && isEnabled()) {
            setIcon(UIUtil.isUnderDarcula() ? darkOffIcon : offIcon);
        } else {
            setIcon(UIUtil.isUnderDarcula() ? darkDefaultIcon : defaultIcon);
        }

        super.setSelected(selected);
    }

    /**
     * Installs BasicButtonUI whatever the look and feel is, and refreshes the cached minimum size.
     * JButton's constructor calls this, so the size is already set when the constructor body runs.
     */
    @Override
    public void updateUI() {
        setUI(new BasicButtonUI());
        myMinimumButtonSize = getMinimumButtonSize();
    }

    protected JBDimension getMinimumButtonSize() {
        return JBDimension.create(ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE);
    }

    /**
     * Minimum equals preferred, so layouts cannot squeeze the button below its icon-plus-minimum
     * size.
     */
    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * Refreshes the scaled minimum size first. If the icon is smaller than the minimum in both
     * directions, the minimum is used as is. Otherwise each side is the larger of the minimum and
     * the icon plus myInsets. With a 22x22 minimum, a 16x16 icon gives 22x22 and a 24x16 icon
     * gives 24x22, before the component insets are added.
     */
    @Override
    public Dimension getPreferredSize() {
        if (myMinimumButtonSize != null) {
            myMinimumButtonSize.update();
        }

        Icon icon = getIcon();
        Dimension size = icon.getIconWidth() < myMinimumButtonSize.width && icon.getIconHeight() < myMinimumButtonSize.height ? new Dimension(myMinimumButtonSize) : new Dimension(Math.max(myMinimumButtonSize.width, icon.getIconWidth() + myInsets.left + myInsets.right), Math.max(myMinimumButtonSize.height, icon.getIconHeight() + myInsets.top + myInsets.bottom));
        JBInsets.addTo(size, getInsets());
        return size;
    }
    @Override
    public void paintComponent(Graphics g) {
        // The background is skipped only for disabled buttons under Darcula.
        if (isEnabled() || !UIUtil.isUnderDarcula()) {
            this.paintBackground(g);
        }
        if (isEnabled()) {
            // Re-applying the selection on each paint updates the icon to match the current theme
            // and enabled state.
            setSelected(isSelected());
        }
        super.paintComponent(g);
    }

    @Override
    protected void processMouseEvent(final MouseEvent event) {
        // Events already consumed by the normal handling leave the pressed and rollover flags
        // untouched.
        IdeMouseEventDispatcher.requestFocusInNonFocusedWindow(event);
        super.processMouseEvent(event);
        if (event.isConsumed()) {
            return;
        }

        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                myMouseDown = true;
                break;

            case MouseEvent.MOUSE_RELEASED:
                myMouseDown = false;
                break;

            case MouseEvent.MOUSE_ENTERED:
                myRollover = true;
                break;

            case MouseEvent.MOUSE_EXITED:
                myRollover = false;
                break;

            // Clicks, moves and other events cause no extra repaint.
            default:
                return;
        }
        repaint();
    }

    private void paintBackground(Graphics g) {
        int state = computeState();
        // In the idle state nothing is painted unless a background was set explicitly.
        if (!(state != 0 || this.isBackgroundSet())) {
            return;
        }
        Rectangle rect = new Rectangle(this.getSize());
        JBInsets.removeFrom(rect, this.getInsets());
        ActionButtonLook.SYSTEM_LOOK.paintLookBackground(g, rect, this.getBackgroundColor(state));
    }

    /**
     * The order sets precedence: pressed (-1), then hover (1), then selected (2), then idle (0).
     * Pressed and hover count only while focus painting is on, so buttons without it show only
     * selection.
     */
    private int computeState() {
        if (myMouseDown && this.isFocusPainted()) {
            return -1;
        }
        if (myRollover && this.isEnabled() && this.isFocusPainted()) {
            return 1;
        }
        if (this.isSelected()) {
            return 2;
        }
        return 0;
    }

    /**
     * Pressed and selected share a color, idle uses the panel background, and any other code, in
     * practice hover, uses the hover color.
     */
    protected Color getBackgroundColor(int state) {
        switch (state) {
            case -1:
            case 2: {
                if (isSelectionPainted) {
                    return JBUI.CurrentTheme.ActionButton.pressedBackground();
                } else {
                    return getBackground();
                }
            }
            case 0: {
                return this.getBackground();
            }
        }
        return JBUI.CurrentTheme.ActionButton.hoverBackground();
    }

    /**
     * Always the panel color, whatever setBackground received, so idle buttons blend into the
     * panel.
     */
    @Override
    public Color getBackground() {
        return JBColor.PanelBackground;
    }
}
