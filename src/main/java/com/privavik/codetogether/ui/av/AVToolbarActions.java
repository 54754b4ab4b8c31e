package com.privavik.codetogether.ui.av;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.CustomComponentAction;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Toolbar action that only supplies a custom component; the AV panel itself handles clicks.
 */
public class AVToolbarActions extends AnAction implements CustomComponentAction {

    /**
     * One panel instance per action, reused for every createCustomComponent call.
     */
    private AVControlsInToolbar avControlsInToolbar = new AVControlsInToolbar();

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
}
