package com.privavik.codetogether.ui.av;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Toolbar action that only supplies a custom component; the AV panel itself handles clicks.
 */
public class AVToolbarActions extends AnAction implements CustomComponentAction {

    /**
     * Panel of the project the group last updated for; createCustomComponent, which follows that
     * update, hands it to the project's toolbar.
     */
    private AVControlsInToolbar avControlsInToolbar = new AVControlsInToolbar();

    /**
     * One panel per project, so each window's toolbar keeps its own controls.
     */
    private final Map<Project, AVControlsInToolbar> projectControls = new HashMap<>();

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) { }   // only panel elements respond, not the action

    /**
     * Left empty so presentation state is decided by the enclosing group.
     */
    @Override
    public void update(@NotNull AnActionEvent e) { }

    @NotNull
    @Override
    public JComponent createCustomComponent(@NotNull Presentation presentation, @NotNull String place) {
        return getAvControlsInToolbar().getContent();
    }

    public AVControlsInToolbar getAvControlsInToolbar() {
        return avControlsInToolbar;
    }

    public AVControlsInToolbar getAvControlsInToolbar(Project project) {
        avControlsInToolbar = projectControls.computeIfAbsent(project, p -> new AVControlsInToolbar());
        return avControlsInToolbar;
    }
}
