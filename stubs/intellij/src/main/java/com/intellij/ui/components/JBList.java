// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.components;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;
import java.awt.Graphics;

/** A JList that paints an "empty text" while it has no items. */
public class JBList<E> extends JList<E> {
    private String emptyText = "Nothing to show";

    public JBList() {
        super(new DefaultListModel<>());
    }

    public JBList(ListModel<E> model) {
        super(model);
    }

    public void setEmptyText(String text) {
        this.emptyText = text;
        repaint();
    }

    /**
     * Returns a String here; the platform's JBList returns a StatusText.
     */
    public String getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getModel().getSize() == 0 && emptyText != null && !emptyText.isEmpty()) {
            g.setColor(getForeground());
            g.drawString(emptyText, 6, g.getFontMetrics().getAscent() + 4);
        }
    }
}
