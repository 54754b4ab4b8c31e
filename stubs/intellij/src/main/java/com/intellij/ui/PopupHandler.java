// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Shows a popup menu on the platform's popup trigger. */
public abstract class PopupHandler extends MouseAdapter {
    public abstract void invokePopup(Component comp, int x, int y);

    @Override
    public void mousePressed(MouseEvent e) {
        maybePopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybePopup(e);
    }

    private void maybePopup(MouseEvent e) {
        if (e.isPopupTrigger() && !e.isConsumed()) {
            invokePopup(e.getComponent(), e.getX(), e.getY());
            e.consume();
        }
    }

    /** Shows a menu of the group's visible children (after their update) for popup clicks on the component. */
    public static PopupHandler installPopupHandler(JComponent component, ActionGroup group, String place,
            ActionManager actionManager) {
        PopupHandler handler = new PopupHandler() {
            @Override
            public void invokePopup(Component comp, int x, int y) {
                if (group == null) {
                    return;
                }
                DataContext context = DataManager.getInstance().getDataContext(comp);
                JPopupMenu menu = new JPopupMenu();
                fill(menu, group, place, context, actionManager);
                if (menu.getComponentCount() > 0) {
                    menu.show(comp, x, y);
                }
            }
        };
        component.addMouseListener(handler);
        return handler;
    }

    private static void fill(JComponent menu, ActionGroup group, String place, DataContext context, ActionManager manager) {
        AnActionEvent groupEvent = AnActionEvent.createFromAnAction(group, null, place, context);
        // Separators are added exactly as the group returns them, so leading, trailing or
        // back-to-back ones stay in the menu, whereas the platform's action menus drop such
        // redundant separators.
        for (AnAction child : group.getChildren(groupEvent)) {
            if (child instanceof Separator) {
                if (menu instanceof JPopupMenu) {
                    ((JPopupMenu) menu).addSeparator();
                } else {
                    ((JMenu) menu).addSeparator();
                }
                continue;
            }
            AnActionEvent event = AnActionEvent.createFromAnAction(child, null, place, context);
            child.update(event);
            Presentation presentation = event.getPresentation();
            if (!presentation.isVisible()) {
                continue;
            }
            if (child instanceof ActionGroup) {
                ActionGroup childGroup = (ActionGroup) child;
                if (childGroup.isPopup()) {
                    JMenu sub = new JMenu(presentation.getText());
                    fill(sub, childGroup, place, context, manager);
                    menu.add(sub);
                } else {
                    fill(menu, childGroup, place, context, manager);
                }
                continue;
            }
            JMenuItem item = new JMenuItem(presentation.getText(), presentation.getIcon());
            item.setEnabled(presentation.isEnabled());
            item.addActionListener(e -> manager.performAction(child,
                    AnActionEvent.createFromAnAction(child, null, place, context)));
            menu.add(item);
        }
    }
}
