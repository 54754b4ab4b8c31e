/*
 * Replaces the IDE's goto-declaration while the project has an active session, and otherwise
 * behaves exactly like the standard action. actionPerformed turns the caret offset into a
 * language-server position and asks the editor's event manager for the definition on a background
 * read task. It navigates only when a location with a URI comes back. Both update overloads make
 * the action visible during a session but enable it only for session virtual files that report
 * declaration support. Without a session, or when the event carries no editor or project, every
 * method hands off to the superclass.
 */
package org.wso2.lsp4intellij.actions;

import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.CapabilityUtils;
import com.privavik.codetogether.util.TaskUtils;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.Position;
import com.intellij.codeInsight.navigation.actions.GotoDeclarationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;
import org.wso2.lsp4intellij.utils.DocumentUtils;

/**
 * Goto declaration action handling if we have a session else falling back to the default one.
 */
public class LSPGotoDeclarationAction extends GotoDeclarationAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getData(CommonDataKeys.PROJECT);
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        // Without an editor or project there is no caret to resolve or session to look up, so the
        // default handling takes over.
        if(editor == null || project == null) {
            super.actionPerformed(e);
            return;
        }
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        if(session.isPresent()) {
            // When no event manager is registered for this editor, nothing happens at all, not
            // even the default fallback.
            EditorEventManager manager = EditorEventManagerBase.forEditor(editor);
            if(manager != null) {
                // The caret offset and its converted position are taken on the invoking thread, so
                // the request uses the caret as it was when the action fired.
                int offset= editor.getCaretModel().getOffset();
                Position pos = DocumentUtils.offsetToLSPPos(editor, offset);
                // The definition request runs off the UI thread inside a read task, and navigation
                // is skipped when the server returns nothing or a location without a URI.
                TaskUtils.runBackgroundReadTask("Resolving reference...", () -> {
                    Location location = manager.requestDefinition(pos);
                    if (location != null && location.getUri() != null) {
                        manager.gotoDefinition(location);
                    }
                }, project);
            }
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void update(@NotNull Presentation presentation, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(project);
        if(session.isPresent()) {
            presentation.setVisible(true);
            // The action starts disabled, so any file that isn't a session file stays disabled
            // during a session.
            boolean enabled = false;
            VirtualFile virtualFile = file.getVirtualFile();
            if(virtualFile instanceof SessionVirtualFile) {
                SessionVirtualFile cssFile = (SessionVirtualFile) virtualFile;
                enabled = cssFile.isSupported(CapabilityUtils.Capability.DECLARATION);
            }
            presentation.setEnabled(enabled);
        } else {
            super.update(presentation, project, editor, file);
        }
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(event.getProject());
        if(session.isPresent()) {
            Presentation presentation = event.getPresentation();
            presentation.setVisible(true);
            // This overload reads the file from the event's data context, while the other overload
            // uses the PSI file's virtual file.
            VirtualFile current = event.getData(CommonDataKeys.VIRTUAL_FILE);
            boolean enabled = false;
            if(current instanceof SessionVirtualFile) {
                SessionVirtualFile cssFile = (SessionVirtualFile) current;
                enabled = cssFile.isSupported(CapabilityUtils.Capability.DECLARATION);
            }
            presentation.setEnabled(enabled);
        } else {
            super.update(event);
        }
    }

}
