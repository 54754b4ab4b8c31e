package org.wso2.lsp4intellij.actions;

import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.intellij.codeInsight.actions.ShowReformatFileDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAware;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Disable the IntelliJ reformat file dialog action if we have a session else falling back to the default one.
 */
public class LSPShowReformatDialogAction extends ShowReformatFileDialog implements DumbAware {

    /**
     * This only delegates. While a session exists, update keeps the action disabled, so this
     * normally runs only without a session.
     */
    @Override
    public void actionPerformed(AnActionEvent e) {
        super.actionPerformed(e);
    }

    /*
        NOTE: Disable the show reformat dialog action when we have a session!
     */
    @Override
    public void update(@NotNull AnActionEvent event) {
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(event.getProject());
        if(session.isPresent()) {
            Presentation presentation = event.getPresentation();
            presentation.setEnabled(false);
        } else {
            super.update(event);
        }
    }
}
