// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** An action holding child actions; performing the group itself does nothing. */
public abstract class ActionGroup extends AnAction {
    private boolean popup;

    public ActionGroup() {
    }

    public ActionGroup(String shortName, boolean popup) {
        super(shortName);
        this.popup = popup;
    }

    public ActionGroup(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public AnAction[] getChildren(AnActionEvent e) {
        // Empty by default here; abstract in the platform.
        return EMPTY_ARRAY;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
    }
}
