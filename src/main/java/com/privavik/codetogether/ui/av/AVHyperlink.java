/*
 * A label that switches between a clickable link, shown as underlined link-colored text with a
 * hand cursor, and plain text in its original color and cursor. Mouse clicks reach the action
 * performer only while in link mode.
 */
package com.privavik.codetogether.ui.av;

import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class AVHyperlink extends JLabel {

    private final IActionPerformer actionPerformer;
    private final String linkText, noLinkText;
    private final Cursor defaultCursor;
    private final Color defaultColor;

    public AVHyperlink(String linkText, String noLinkText, boolean isLinkMode, IActionPerformer actionPerformer) {

        this.linkText = linkText;
        this.noLinkText = noLinkText;
        this.actionPerformer = actionPerformer;
        // The original foreground and cursor are captured before setLinkMode changes them, so
        // plain mode can restore them.
        defaultColor = getForeground();
        defaultCursor = getCursor();
        setLinkMode(isLinkMode);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // In plain mode clicks are ignored.
                if (AVHyperlink.this.isLinkMode)
                    actionPerformer.perform();
            }
        });
    }

    private boolean isLinkMode = true;
    public void setLinkMode(boolean linkMode) {
        isLinkMode = linkMode;
        if (isLinkMode) {
            setText("<html><u>" + linkText + "</u></html>");
            // The theme's named "color.link" color is used, falling back to blue when that key is
            // absent.
            setForeground(JBColor.namedColor("color.link", JBColor.blue));
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } else {
            setText(noLinkText);
            setForeground(defaultColor);
            setCursor(defaultCursor);
        }
    }

    public interface IActionPerformer {
        void perform();
    }

}
