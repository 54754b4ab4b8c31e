// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

/** A validation message for a dialog, with the component it concerns. */
public final class ValidationInfo {
    public final String message;
    public final JComponent component;
    public boolean okEnabled;
    public boolean warning;

    public ValidationInfo(String message, JComponent component) {
        this.message = message;
        this.component = component;
    }

    public ValidationInfo(String message) {
        this(message, null);
    }

    public ValidationInfo withOKEnabled() {
        okEnabled = true;
        return this;
    }

    public ValidationInfo asWarning() {
        warning = true;
        return this;
    }

    @Override
    public String toString() {
        return "ValidationInfo[" + message + "]";
    }
}
