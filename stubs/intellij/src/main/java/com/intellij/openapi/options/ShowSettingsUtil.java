// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Shows settings pages. The launcher registers the pages plugin.xml declares; a page is shown in a
 * dialog that resets it first and applies it on OK when it was modified.
 */
public class ShowSettingsUtil {
    private static final Logger LOG = Logger.getLogger(ShowSettingsUtil.class.getName());
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();

    private record Registered(String id, String displayName, Supplier<? extends Configurable> factory) {
    }

    private final List<Registered> registered = new ArrayList<>();

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    /** Makes a settings page known by id and display name; the factory makes a fresh page per dialog. */
    public synchronized void registerConfigurable(String id, String displayName, Supplier<? extends Configurable> factory) {
        registered.add(new Registered(id, displayName, factory));
    }

    /** Shows the page whose display name or id is the given name. */
    public void showSettingsDialog(Project project, String nameToSelect) {
        Supplier<? extends Configurable> factory = null;
        synchronized (this) {
            for (Registered r : registered) {
                if (nameToSelect != null && (nameToSelect.equals(r.displayName()) || nameToSelect.equals(r.id()))) {
                    factory = r.factory();
                    break;
                }
            }
        }
        if (factory == null) {
            LOG.warning("No settings page named " + nameToSelect);
            return;
        }
        // This stub shows only the one page, in a dialog of its own; the IntelliJ Platform opens
        // its whole Settings dialog with that page selected.
        editConfigurable(project, factory.get());
    }

    /** Shows the page in a dialog; true when it was closed with OK. */
    public boolean editConfigurable(Project project, Configurable configurable) {
        return new SettingsDialog(project, configurable).showAndGet();
    }

    private static final class SettingsDialog extends DialogWrapper {
        private final Project project;
        private final Configurable configurable;

        SettingsDialog(Project project, Configurable configurable) {
            super(project, true);
            this.project = project;
            this.configurable = configurable;
            setTitle(configurable.getDisplayName());
            init();
        }

        @Override
        protected JComponent createCenterPanel() {
            JComponent component = configurable.createComponent();
            configurable.reset();
            return component;
        }

        @Override
        protected void doOKAction() {
            try {
                if (configurable.isModified()) {
                    configurable.apply();
                }
                super.doOKAction();
            } catch (ConfigurationException e) {
                Messages.showErrorDialog(project, e.getMessage(), e.getTitle());
            }
        }

        @Override
        protected void dispose() {
            if (!isDisposed()) {
                configurable.disposeUIResources();
            }
            super.dispose();
        }
    }
}
