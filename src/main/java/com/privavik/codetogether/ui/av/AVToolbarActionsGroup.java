/*
 * Shows the audio/video toolbar only for a project that has a session in either SessionManager or
 * ClSessionManager. On each update it looks up the AVToolbarActions child, takes that project's
 * panel from it, connects the panel to the project, and shows the group unless the panel reports
 * itself hidden.
 */
package com.privavik.codetogether.ui.av;

import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.session.SessionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class AVToolbarActionsGroup extends DefaultActionGroup {
    @Override
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getData(CommonDataKeys.PROJECT);
        if (SessionManager.getInstance().getFor(project).isPresent() ||
                ClSessionManager.getInstance().getFor(project).isPresent()) {
            // Fetching by project also makes this project's panel the one AVToolbarActions hands
            // to createCustomComponent.
            AVControlsInToolbar avControlsInToolbar = getAvControlsInToolbar(project);
            // With no AVToolbarActions child, the presentation is left as it was.
            if (avControlsInToolbar!=null) {
                avControlsInToolbar.connect(project);
                e.getPresentation().setEnabledAndVisible(!avControlsInToolbar.isHidden());
            }
        } else
            e.getPresentation().setEnabledAndVisible(false);
    }

    private AVControlsInToolbar getAvControlsInToolbar(Project project) {
        // The first AVToolbarActions child wins. Null is returned when there is none.
        for(AnAction action : getChildren(null)) {
            if (action instanceof AVToolbarActions)
                return ((AVToolbarActions)action).getAvControlsInToolbar(project);
        }
        return null;
    }

}
