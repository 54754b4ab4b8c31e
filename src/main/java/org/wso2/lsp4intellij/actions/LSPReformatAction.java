/*
 * Swaps the IDE's reformat-code action for a session-aware one. Inside a session it reformats the
 * current editor through ReformatHandler, and outside one it runs the standard ReformatCodeAction.
 * It is DumbAware, so it stays available while indexes are being built. update enables it during a
 * session only for session virtual files that support formatting. Unlike the goto actions, it
 * doesn't force visibility and leaves that as the presentation already has it.
 */
package org.wso2.lsp4intellij.actions;

import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.CapabilityUtils;
import com.intellij.codeInsight.actions.ReformatCodeAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.requests.ReformatHandler;

/**
 * Reformat action handling if we have a session else falling back to the default one.
 */
public class LSPReformatAction extends ReformatCodeAction implements DumbAware {

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getData(CommonDataKeys.PROJECT);
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        // Without an editor or project, the standard reformat handles the event.
        if(editor == null || project == null) {
            super.actionPerformed(e);
            return;
        }
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        if(session.isPresent()) {
            // Reformatting goes through ReformatHandler for this editor instead of the IDE
            // formatter.
            ReformatHandler.reformatFile(editor);
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(event.getProject());
        if(session.isPresent()) {
            VirtualFile current = event.getData(CommonDataKeys.VIRTUAL_FILE);
            // Files that aren't session files stay disabled during a session because enabled
            // starts false and only a session file with format support sets it true.
            boolean enabled = false;
            if(current instanceof SessionVirtualFile) {
                SessionVirtualFile cssFile = (SessionVirtualFile) current;
                enabled = cssFile.isSupported(CapabilityUtils.Capability.FORMAT);
            }
            Presentation presentation = event.getPresentation();
            presentation.setEnabled(enabled);
        } else {
            super.update(event);
        }
    }
}
