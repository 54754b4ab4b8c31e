// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry of actions by id (filled by the launcher from plugin.xml, plus the few host actions the
 * plug-in names), and the one place that performs an action: update first, actionPerformed only when
 * the presentation is enabled and visible.
 */
public class ActionManager {
    private static final Logger LOG = Logger.getLogger(ActionManager.class.getName());
    private static final ActionManager INSTANCE = new ActionManager();

    private final Map<String, AnAction> actions = new LinkedHashMap<>();
    private final Map<AnAction, String> ids = new IdentityHashMap<>();

    protected ActionManager() {
        registerPlatformActions();
    }

    /**
     * The host's own actions the plug-in reaches by id: closing the project, saving all (the user's save), Enter in an editor,
     * basic completion at the editor's caret (its contributors' items in a list), and the call hierarchy
     * action and popup group, which the stand-in does not provide (the action stays disabled, the group
     * is empty).
     */
    private void registerPlatformActions() {
        registerAction("CloseProject", new com.intellij.ide.actions.CloseProjectAction());
        registerAction("SaveAll", new com.intellij.ide.actions.SaveAllAction());
        registerAction("EditorEnter", new com.intellij.openapi.editor.actions.EnterAction());
        registerAction("CodeCompletion", new AnAction("Basic") {
            @Override
            public void actionPerformed(AnActionEvent e) {
                com.intellij.openapi.editor.Editor editor = e.getData(CommonDataKeys.EDITOR);
                if (editor != null) {
                    new com.intellij.codeInsight.completion.CodeCompletionHandlerBase(
                            com.intellij.codeInsight.completion.CompletionType.BASIC).invokeCompletion(e.getProject(), editor);
                }
            }
        });
        registerAction("CallHierarchy", new AnAction("Call Hierarchy") {
            @Override
            public void update(AnActionEvent e) {
                e.getPresentation().setEnabled(false);
            }

            @Override
            public void actionPerformed(AnActionEvent e) {
            }
        });
        registerAction("CallHierarchyPopupMenu", new DefaultActionGroup());
    }

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public synchronized AnAction getAction(String id) {
        return actions.get(id);
    }

    public synchronized String getId(AnAction action) {
        return ids.get(action);
    }

    /** Registers the action under the id; an id can be used once. */
    public synchronized void registerAction(String id, AnAction action) {
        // This stub throws on an id that is taken; the platform logs an error and keeps the first
        // action.
        if (actions.containsKey(id)) {
            throw new IllegalArgumentException("Action id is already registered: " + id);
        }
        actions.put(id, action);
        ids.put(action, id);
    }

    /** Puts the action under the id in place of the one registered there (for plugin.xml overrides). */
    public synchronized void replaceAction(String id, AnAction action) {
        unregisterAction(id);
        registerAction(id, action);
    }

    public synchronized void unregisterAction(String id) {
        AnAction action = actions.remove(id);
        if (action != null) {
            ids.remove(action);
        }
    }

    /** Ids of the registered actions starting with the prefix, in registration order. */
    public synchronized List<String> getActionIdList(String prefix) {
        List<String> result = new ArrayList<>();
        for (String id : actions.keySet()) {
            if (prefix == null || id.startsWith(prefix)) {
                result.add(id);
            }
        }
        return result;
    }

    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        return new ActionToolbarImpl(place, group, horizontal);
    }

    /**
     * Performs the registered action with the given data context (the focused one when null). See
     * {@link #performAction(AnAction, AnActionEvent)}.
     *
     * @throws IllegalArgumentException when no action has the id
     */
    public boolean performAction(String actionId, DataContext dataContext, String place) {
        AnAction action = getAction(actionId);
        if (action == null) {
            throw new IllegalArgumentException("No action with id " + actionId);
        }
        DataContext context = dataContext != null ? dataContext : DataManager.getInstance().getDataContext();
        return performAction(action, AnActionEvent.createFromAnAction(action, null, place != null ? place : ActionPlaces.UNKNOWN, context));
    }

    /**
     * Calls update on the Swing thread and then, only when the event's presentation is enabled and
     * visible, actionPerformed. Waits for both; returns whether actionPerformed ran.
     */
    public boolean performAction(AnAction action, AnActionEvent event) {
        boolean[] performed = new boolean[1];
        Runnable run = () -> {
            action.update(event);
            Presentation presentation = event.getPresentation();
            if (presentation.isEnabled() && presentation.isVisible()) {
                LOG.fine(() -> "Performing action " + describe(action));
                action.actionPerformed(event);
                performed[0] = true;
            } else {
                LOG.info("Action " + describe(action) + " not performed: " + presentation);
            }
        };
        if (EventQueue.isDispatchThread()) {
            run.run();
        } else {
            try {
                EventQueue.invokeAndWait(run);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                LOG.log(Level.WARNING, "Action " + describe(action) + " failed", cause);
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
        return performed[0];
    }

    private String describe(AnAction action) {
        String id = getId(action);
        return id != null ? id : action.toString();
    }
}
