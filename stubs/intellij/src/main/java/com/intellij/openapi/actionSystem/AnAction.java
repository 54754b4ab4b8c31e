// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import java.awt.event.ActionEvent;

/** A user action: {@link #update} decides the presentation, {@link #actionPerformed} does the work. */
public abstract class AnAction {
    public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

    private final Presentation templatePresentation = new Presentation();
    private ShortcutSet shortcutSet = CustomShortcutSet.EMPTY;

    public AnAction() {
    }

    public AnAction(String text) {
        this(text, null, null);
    }

    public AnAction(String text, String description, Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    public final String getTemplateText() {
        return templatePresentation.getText();
    }

    /** Sets the presentation of the event; the default leaves it as copied from the template. */
    public void update(AnActionEvent e) {
    }

    public abstract void actionPerformed(AnActionEvent e);

    public final ShortcutSet getShortcutSet() {
        return shortcutSet;
    }

    public final void setShortcutSet(ShortcutSet shortcutSet) {
        this.shortcutSet = shortcutSet == null ? CustomShortcutSet.EMPTY : shortcutSet;
    }

    /**
     * Binds the keyboard shortcuts of the set to this action while the component has focus; a key
     * press performs the action through {@link ActionManager#performAction(AnAction, AnActionEvent)}.
     */
    public final void registerCustomShortcutSet(ShortcutSet set, JComponent component) {
        setShortcutSet(set);
        if (component == null) {
            return;
        }
        AnAction action = this;
        // Only the first keystroke of a keyboard shortcut is bound, and only while the component
        // itself has focus. The platform also handles second keystrokes, mouse shortcuts and focus
        // in a child.
        for (Shortcut shortcut : shortcutSet.getShortcuts()) {
            if (!(shortcut instanceof KeyboardShortcut)) {
                continue;
            }
            KeyStroke stroke = ((KeyboardShortcut) shortcut).getFirstKeyStroke();
            Object key = "AnAction:" + System.identityHashCode(this) + ":" + stroke;
            component.getInputMap(JComponent.WHEN_FOCUSED).put(stroke, key);
            component.getActionMap().put(key, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    DataContext context = com.intellij.ide.DataManager.getInstance().getDataContext(component);
                    AnActionEvent event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.KEYBOARD_SHORTCUT, context);
                    ActionManager.getInstance().performAction(action, event);
                }
            });
        }
    }

    @Override
    public String toString() {
        String text = getTemplateText();
        return text != null ? text : getClass().getName();
    }
}
