/*
 * Decides which element a type hierarchy action targets and opens a SessionTypeHierarchyBrowser
 * for it. The target comes from the editor when one is in the data context, otherwise from the
 * context's PSI element. Session files whose capabilities lack type hierarchy give no target. The
 * browser is created in the owning session's project when there is one, and activation starts it
 * on the supertypes view.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.CapabilityUtils;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SessionTypeHierarchyProvider implements HierarchyProvider {

    @Nullable
    @Override
    public PsiElement getTarget(@NotNull DataContext dataContext) {
        Project project = CommonDataKeys.PROJECT.getData(dataContext);
        // Without a project, no documents can be resolved, so there is no target.
        if (project == null) {
            return null;
        }

        final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
        if (editor != null) {
            final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (file == null) {
                return null;
            }

            final VirtualFile virtualFile = file.getVirtualFile();
            // Only session files are checked for the capability. Files of other kinds always pass
            // this gate.
            if (virtualFile instanceof SessionVirtualFile) {
                if (!((SessionVirtualFile) virtualFile).isSupported(CapabilityUtils.Capability.TYPE_HIERARCHY)) {
                    return null;
                }
            }

            // The flags accept a referenced element, an element whose name is under the caret, or
            // a completion lookup item.
            PsiElement element = TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED | TargetElementUtil.ELEMENT_NAME_ACCEPTED | TargetElementUtil.LOOKUP_ITEM_ACCEPTED);
            if (element != null) {
                return element;
            }

            // Fallback: the leaf PSI element at the caret, which may itself be null.
            int offset = editor.getCaretModel().getOffset();
            return file.findElementAt(offset);
        }
        else {
            // Without an editor, the element comes straight from the data context, for example a
            // tree selection.
            return CommonDataKeys.PSI_ELEMENT.getData(dataContext);
        }
    }

    @NotNull
    @Override
    public HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
        VirtualFile file = target.getContainingFile().getVirtualFile();
        // The browser opens in the session's project rather than the caller's. Files outside any
        // session use the target's own project.
        Optional<ClSession> session = ClSessionManager.getInstance().getFor(file);
        // Files outside any session use the target's own project.
        Project project = session.map(s -> s.project).orElse(target.getProject());
        return new SessionTypeHierarchyBrowser(project,target);
    }

    @Override
    public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
        ((HierarchyBrowserBaseEx)hierarchyBrowser).changeView(SessionTypeHierarchyBrowser.SUPERTYPES_HIERARCHY_TYPE,true);
    }


}
