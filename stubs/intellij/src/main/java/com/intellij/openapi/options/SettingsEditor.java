// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.options;

import javax.swing.JComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An editor component for settings of type T; the component is made on first use. */
public abstract class SettingsEditor<T> {
    private final List<SettingsEditorListener<T>> listeners = new CopyOnWriteArrayList<>();
    private JComponent component;

    protected abstract void resetEditorFrom(T settings);

    protected abstract void applyEditorTo(T settings) throws ConfigurationException;

    protected abstract JComponent createEditor();

    protected void disposeEditor() {
    }

    public final JComponent getComponent() {
        if (component == null) {
            component = createEditor();
        }
        return component;
    }

    public final void resetFrom(T settings) {
        getComponent();
        resetEditorFrom(settings);
    }

    public final void applyTo(T settings) throws ConfigurationException {
        getComponent();
        applyEditorTo(settings);
    }

    public final void addSettingsEditorListener(SettingsEditorListener<T> listener) {
        listeners.add(listener);
    }

    public final void removeSettingsEditorListener(SettingsEditorListener<T> listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners that the editor's state was changed by the user. */
    protected final void fireEditorStateChanged() {
        for (SettingsEditorListener<T> listener : listeners) {
            listener.stateChanged(this);
        }
    }

    public final void dispose() {
        disposeEditor();
        component = null;
    }
}
