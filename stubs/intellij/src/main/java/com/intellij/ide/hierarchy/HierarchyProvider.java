// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the element a hierarchy is shown for and makes the browser that shows it. */
public interface HierarchyProvider {
	@Nullable
	PsiElement getTarget(@NotNull DataContext dataContext);

	@NotNull
	HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target);

	void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser);
}
