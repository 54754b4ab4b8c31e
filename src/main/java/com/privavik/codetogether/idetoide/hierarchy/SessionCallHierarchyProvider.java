/*
 * Connects the IDE hierarchy action to the session call hierarchy. getTarget picks the starting
 * element, declining session files that lack call hierarchy support. createHierarchyBrowser asks
 * the editor's event manager to prepare a call hierarchy at the caret and falls back to a browser
 * on the plain target when that yields no item or element. browserActivated then switches to the
 * callers view, using the key that SessionCallHierarchyBrowser registers.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.privavik.codetogether.idetoide.filesystem.SessionVirtualFile;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.util.CapabilityUtils;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyBrowserBaseEx;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

public class SessionCallHierarchyProvider implements HierarchyProvider {

	@Nullable
	@Override
	public PsiElement getTarget(@NotNull DataContext dataContext) {
		// Without a project no target is offered.
		final Project project = CommonDataKeys.PROJECT.getData(dataContext);
		if (project == null) {
			return null;
		}

		final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
		if (editor != null) {
			final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
			if (file == null) {
				return null;
			}
			VirtualFile virtualFile = file.getVirtualFile();
			// Only session files are checked for the capability; other files go straight to
			// element lookup.
			if( virtualFile instanceof SessionVirtualFile) {
				if( !((SessionVirtualFile) virtualFile).isSupported(CapabilityUtils.Capability.CALL_HIERARCHY)) {
					return null;
				}
			}
			
			// A resolved target element wins; otherwise the leaf element at the caret offset is
			// used, which may itself be null.
			PsiElement element = TargetElementUtil.findTargetElement(editor, 11);
			if (element != null) {
				return element;
			}
			final int offset = editor.getCaretModel().getOffset();
			element = file.findElementAt(offset);
			return element;
		} else {
			// With no editor, the element already in the data context is used.
			return CommonDataKeys.PSI_ELEMENT.getData(dataContext);
		}
	}

	@NotNull
	@Override
	public HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
		// need to match the editor based on the element
		VirtualFile file = target.getContainingFile().getVirtualFile();
		// Files outside any session use the target's own project.
		Optional<ClSession> session = ClSessionManager.getInstance().getFor(file);
		// The session's project also decides which editor is searched for the file.
		Project project = session.map(s -> s.project).orElse(target.getProject());
	    Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, project);
	    if( editor.isPresent()) {
	    	EditorEventManager eventManager = EditorEventManagerBase.forEditor(editor.get().getEditor());
	    	if( eventManager != null) {
        		// The hierarchy is prepared at the caret of the file's primary editor, not at the
        		// target element's own offset.
        		int offset = editor.get().getEditor().getCaretModel().getOffset();
        		SessionCallHierarchyNodeDescriptor baseDescriptor = eventManager.prepareCallHierarchy(offset);
        		if( baseDescriptor != null) {
        			CallHierarchyItem item = baseDescriptor.getItem();
        			PsiElement element = baseDescriptor.getPsiElement();
        			// The session-backed browser needs both the item and its PSI element; a
        			// missing item or element, editor or event manager all lead to the fallback
        			// browser on the target.
        			if( item != null && element != null)
        				return new SessionCallHierarchyBrowser(project, eventManager, item, element);
        		}
	    	}
	    }
		return new SessionCallHierarchyBrowser(project, target);
	}

	/**
	 * The cast relies on the browser extending HierarchyBrowserBaseEx, which
	 * SessionCallHierarchyBrowser does through CallHierarchyBrowserBase.
	 */
	@Override
	public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
		// show call tree, not method tree
		((HierarchyBrowserBaseEx) hierarchyBrowser).changeView("Callers of {0}", true);
	}
}
