// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.InputEvent;

/** What an action's update and actionPerformed get: the data context, the place and a presentation. */
public class AnActionEvent {
    private final InputEvent inputEvent;
    private final DataContext dataContext;
    private final String place;
    private final Presentation presentation;
    private final ActionManager actionManager;
    private final int modifiers;

    public AnActionEvent(InputEvent inputEvent, DataContext dataContext, String place, Presentation presentation,
            ActionManager actionManager, int modifiers) {
        this.inputEvent = inputEvent;
        // A null data context becomes the empty context in this stub, so getData just gives null;
        // the platform's constructor declares the data context as not null.
        this.dataContext = dataContext != null ? dataContext : DataContext.EMPTY_CONTEXT;
        this.place = place;
        this.presentation = presentation;
        this.actionManager = actionManager;
        this.modifiers = modifiers;
    }

    /** An event for the action with a copy of its template presentation. */
    public static AnActionEvent createFromAnAction(AnAction action, InputEvent inputEvent, String place,
            DataContext dataContext) {
        int modifiers = inputEvent == null ? 0 : inputEvent.getModifiersEx();
        return new AnActionEvent(inputEvent, dataContext, place, action.getTemplatePresentation().clone(),
                ActionManager.getInstance(), modifiers);
    }

    public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
        return new AnActionEvent(null, dataContext, place, presentation != null ? presentation : new Presentation(),
                ActionManager.getInstance(), 0);
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public String getPlace() {
        return place;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public InputEvent getInputEvent() {
        return inputEvent;
    }

    public ActionManager getActionManager() {
        return actionManager;
    }

    public int getModifiers() {
        return modifiers;
    }
}
