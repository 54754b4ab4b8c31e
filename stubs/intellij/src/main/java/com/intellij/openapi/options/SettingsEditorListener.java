// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.options;

/** Hears that a {@link SettingsEditor}'s state changed. */
public interface SettingsEditorListener<T> {
    void stateChanged(SettingsEditor<T> editor);
}
