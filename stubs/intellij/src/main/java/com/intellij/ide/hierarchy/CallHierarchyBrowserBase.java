// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/** A hierarchy browser for callers and callees. */
public abstract class CallHierarchyBrowserBase extends HierarchyBrowserBaseEx {
	protected CallHierarchyBrowserBase(@NotNull Project project, @NotNull PsiElement method) {
		super(project, method);
	}

	/** Makes the selected method the base of the hierarchy; the stand-in browser is not re-rooted, so it does nothing. */
	public static class BaseOnThisMethodAction extends AnAction {
		@Override
		public void actionPerformed(@NotNull AnActionEvent e) {
		}
	}
}
