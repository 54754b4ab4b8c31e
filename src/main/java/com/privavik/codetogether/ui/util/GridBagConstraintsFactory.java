/*
 * Builds one GridBagConstraints through chained setters. fillDefaults starts from the AWT default
 * constraints, each setter writes one field and returns the same factory, and create hands back
 * that object.
 */
package com.privavik.codetogether.ui.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * A Java-chained wrapper for {@link GridBagConstraints}
 */
public class GridBagConstraintsFactory {
    private GridBagConstraints gbc;

    private GridBagConstraintsFactory() {
        gbc = new GridBagConstraints();
    }

    public static GridBagConstraintsFactory fillDefaults() {
        return new GridBagConstraintsFactory();
    }

    public GridBagConstraintsFactory insets(Insets insets) {
        // Only the reference is stored, so later changes to a shared Insets object affect every
        // component that uses it.
        gbc.insets = insets;
        return this;
    }

    public GridBagConstraintsFactory gridx(int gridx) {
        gbc.gridx = gridx;
        return this;
    }

    public GridBagConstraintsFactory gridy(int gridy) {
        gbc.gridy = gridy;
        return this;
    }

    public GridBagConstraintsFactory gridwidth(int gridwidth) {
        gbc.gridwidth = gridwidth;
        return this;
    }

    public GridBagConstraintsFactory gridheight(int gridheight) {
        gbc.gridheight = gridheight;
        return this;
    }

    public GridBagConstraintsFactory weightx(int weightx) {
        // The int is widened into the double field, so fractional weights such as 0.5 can't be set
        // through this method.
        gbc.weightx = weightx;
        return this;
    }

    public GridBagConstraintsFactory weighty(int weighty) {
        gbc.weighty = weighty;
        return this;
    }

    public GridBagConstraintsFactory ipadx(int ipadx) {
        gbc.ipadx = ipadx;
        return this;
    }

    public GridBagConstraintsFactory ipady(int ipady) {
        gbc.ipady = ipady;
        return this;
    }

    public GridBagConstraintsFactory anchor(int anchor) {
        gbc.anchor = anchor;
        return this;
    }

    public GridBagConstraintsFactory fill(int fill) {
        gbc.fill = fill;
        return this;
    }

    /**
     * This returns the same object each time, not a copy, so setter calls after create still
     * change constraints already handed out. Start a fresh fillDefaults chain for each component.
     */
    public GridBagConstraints create() {
        return gbc;
    }
}
