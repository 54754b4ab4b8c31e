// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.ide.ActivityTracker;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain Swing toolbar: a button per visible child (custom components for {@link CustomComponentAction}),
 * updated when it is shown and whenever {@link ActivityTracker#inc()} is called (rebuilt when what it shows changed).
 */
public class ActionToolbarImpl extends JPanel implements ActionToolbar {
    private final String place;
    private final ActionGroup group;
    private final boolean horizontal;
    private final Map<AnAction, JComponent> customComponents = new IdentityHashMap<>();
    private final Runnable activityListener = () -> SwingUtilities.invokeLater(this::updateActionsImmediately);
    private JComponent targetComponent;
    private List<Object> shown;

    public ActionToolbarImpl(String place, ActionGroup group, boolean horizontal) {
        this.place = place;
        this.group = group;
        this.horizontal = horizontal;
        setLayout(new BoxLayout(this, horizontal ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void setTargetComponent(JComponent component) {
        this.targetComponent = component;
    }

    private DataContext dataContext() {
        return DataManager.getInstance().getDataContext(targetComponent != null ? targetComponent : this);
    }

    @Override
    public void updateActionsImmediately() {
        List<JComponent> components = new ArrayList<>();
        List<Object> shown = new ArrayList<>();
        addChildren(group, dataContext(), components, shown);
        if (shown.equals(this.shown)) {
            return; // the same children as they were: nothing to rebuild
        }
        this.shown = shown;
        removeAll();
        components.forEach(this::add);
        revalidate();
        repaint();
    }

    /** Adds a component for each visible child, and what it shows (to tell whether anything changed). */
    private void addChildren(ActionGroup parent, DataContext context, List<JComponent> components, List<Object> shown) {
        AnActionEvent groupEvent = AnActionEvent.createFromAnAction(parent, null, place, context);
        for (AnAction child : parent.getChildren(groupEvent)) {
            if (child instanceof Separator) {
                components.add(new JSeparator(horizontal ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL));
                shown.add(child);
                continue;
            }
            AnActionEvent event = AnActionEvent.createFromAnAction(child, null, place, context);
            child.update(event);
            Presentation presentation = event.getPresentation();
            if (!presentation.isVisible()) {
                continue;
            }
            if (child instanceof ActionGroup && !((ActionGroup) child).isPopup()) {
                addChildren((ActionGroup) child, context, components, shown);
            } else if (child instanceof CustomComponentAction) {
                components.add(customComponents.computeIfAbsent(child,
                        a -> ((CustomComponentAction) a).createCustomComponent(presentation, place)));
                shown.add(child);
            } else {
                components.add(createButton(child, presentation));
                shown.add(Arrays.asList(child, presentation.getText(), presentation.getIcon(), presentation.getDescription(),
                        presentation.isEnabled()));
            }
        }
    }

    /**
     * Each child becomes a plain Swing JButton showing its icon, or its text when there is no
     * icon, unlike the platform's toolbar, which puts its own ActionButton component there.
     */
    private JButton createButton(AnAction action, Presentation presentation) {
        JButton button = new JButton();
        if (presentation.getIcon() != null) {
            button.setIcon(presentation.getIcon());
        } else {
            button.setText(presentation.getText());
        }
        button.setToolTipText(presentation.getDescription() != null ? presentation.getDescription() : presentation.getText());
        button.setEnabled(presentation.isEnabled());
        button.addActionListener(e -> {
            AnActionEvent event = AnActionEvent.createFromAnAction(action, null, place, dataContext());
            ActionManager.getInstance().performAction(action, event);
            updateActionsImmediately();
        });
        return button;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        ActivityTracker.getInstance().addListener(activityListener);
        updateActionsImmediately();
    }

    @Override
    public void removeNotify() {
        ActivityTracker.getInstance().removeListener(activityListener);
        super.removeNotify();
    }
}
