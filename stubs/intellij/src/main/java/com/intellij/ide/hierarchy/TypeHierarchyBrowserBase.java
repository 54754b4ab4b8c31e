// Stand-in for the IntelliJ Platform: only what the plug-in calls, plain behaviour; not the platform's code.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.Map;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

/** A hierarchy browser with the type, supertypes and subtypes views. */
public abstract class TypeHierarchyBrowserBase extends HierarchyBrowserBaseEx {
	protected TypeHierarchyBrowserBase(@NotNull Project project, @NotNull PsiElement element) {
		super(project, element);
	}

	public static @NotNull String getTypeHierarchyType() {
		return "Class {0}";
	}

	public static @NotNull String getSubtypesHierarchyType() {
		return "Subtypes of {0}";
	}

	public static @NotNull String getSupertypesHierarchyType() {
		return "Supertypes of {0}";
	}

	protected abstract boolean isInterface(@NotNull PsiElement element);

	protected abstract boolean canBeDeleted(PsiElement element);

	/** One tree for each of the three views (the stand-in installs no popup menu for the group). */
	protected void createTreeAndSetupCommonActions(@NotNull Map<String, JTree> trees, String groupId) {
		trees.put(getTypeHierarchyType(), createTree(true));
		trees.put(getSupertypesHierarchyType(), createTree(true));
		trees.put(getSubtypesHierarchyType(), createTree(true));
	}
}
