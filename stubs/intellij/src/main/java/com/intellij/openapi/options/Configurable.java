// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.options;

import javax.swing.JComponent;

/** A settings page: a component, whether it was changed, and applying the change. */
public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    default void reset() {
    }

    default void disposeUIResources() {
    }

    default String getHelpTopic() {
        return null;
    }
}
