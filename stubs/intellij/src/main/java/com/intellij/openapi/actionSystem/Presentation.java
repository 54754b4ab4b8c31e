// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** Text, description, icon and enabled/visible state of an action at one place. */
public final class Presentation implements Cloneable {
    private String text;
    private String description;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;

    public Presentation() {
    }

    public Presentation(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * This stub stores the text exactly as given; the platform's setter reads an underscore or
     * ampersand as a mnemonic marker, and its getText returns the text without that marker.
     */
    public void setText(String text) {
        this.text = text;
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

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabledAndVisible(boolean enabled) {
        this.enabled = enabled;
        this.visible = enabled;
    }

    public boolean isEnabledAndVisible() {
        return enabled && visible;
    }

    public void copyFrom(Presentation other) {
        this.text = other.text;
        this.description = other.description;
        this.icon = other.icon;
        this.enabled = other.enabled;
        this.visible = other.visible;
    }

    @Override
    public Presentation clone() {
        try {
            return (Presentation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Presentation[" + text + ", enabled=" + enabled + ", visible=" + visible + "]";
    }
}
