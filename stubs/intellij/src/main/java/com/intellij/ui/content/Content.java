// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui.content;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A component shown as one tab of a tool window, with a display name. */
public class Content {
    private final JComponent component;
    private final boolean lockable;
    private volatile String displayName;
    private volatile String description;
    private volatile Icon icon;
    private volatile boolean closeable = true;
    private volatile ContentManager manager;

    public Content(JComponent component, String displayName, boolean isLockable) {
        this.component = component;
        this.displayName = displayName;
        this.lockable = isLockable;
    }

    public JComponent getComponent() {
        return component;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        ContentManager m = manager;
        if (m != null) {
            m.refreshView();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * The platform refreshes the tab when a content's icon or description changes; here only
     * setDisplayName triggers a refresh, so a new icon or description shows only after some later
     * rebuild.
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isLockable() {
        return lockable;
    }

    public ContentManager getManager() {
        return manager;
    }

    void setManager(ContentManager manager) {
        this.manager = manager;
    }

    @Override
    public String toString() {
        return "Content[" + displayName + "]";
    }
}
