// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A group with a mutable list of children. */
public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new CopyOnWriteArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(AnAction... actions) {
        for (AnAction action : actions) {
            add(action);
        }
    }

    public DefaultActionGroup(String name, boolean popup) {
        super(name, popup);
    }

    public DefaultActionGroup(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public final void add(AnAction action) {
        add(action, Constraints.LAST);
    }

    /** Adds the action at the place the constraints name; an unknown relative id puts it last. */
    public final synchronized void add(AnAction action, Constraints constraints) {
        // Unlike the platform, which throws when a group is added to itself, this stub has no such
        // check; here a null action or one already in the list is skipped without error.
        if (action == null || children.contains(action)) {
            return;
        }
        int index = children.size();
        if (constraints.myAnchor == Anchor.FIRST) {
            index = 0;
        } else if (constraints.myAnchor == Anchor.BEFORE || constraints.myAnchor == Anchor.AFTER) {
            ActionManager manager = ActionManager.getInstance();
            for (int i = 0; i < children.size(); i++) {
                if (constraints.myRelativeToActionId != null
                        && constraints.myRelativeToActionId.equals(manager.getId(children.get(i)))) {
                    index = constraints.myAnchor == Anchor.BEFORE ? i : i + 1;
                    break;
                }
            }
        }
        children.add(index, action);
    }

    public final void addAll(AnAction... actions) {
        for (AnAction action : actions) {
            add(action);
        }
    }

    public final void addAll(java.util.Collection<? extends AnAction> actions) {
        for (AnAction action : actions) {
            add(action);
        }
    }

    public final void addSeparator() {
        add(Separator.getInstance());
    }

    public final void remove(AnAction action) {
        children.remove(action);
    }

    public final void removeAll() {
        children.clear();
    }

    public final int getChildrenCount() {
        return children.size();
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return children.toArray(EMPTY_ARRAY);
    }
}
