/*
 * Shows callers and callees of a symbol in the IDE hierarchy view, backed by a language-server
 * call hierarchy item when one is available. createTrees registers two trees under the keys
 * "Callers of {0}" and "Callees of {0}". createHierarchyTreeStructure maps those same keys to a
 * call direction and builds the root descriptor and a tree structure that receives the event
 * manager. Without an event manager and item, the browser still opens on the PSI element, titled
 * "results" and with no icon.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.privavik.eclipse.lsp4j.CallHierarchyDirection;
import com.privavik.eclipse.lsp4j.CallHierarchyItem;
import com.intellij.ide.hierarchy.CallHierarchyBrowserBase;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.util.treeView.AlphaComparator;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.PopupHandler;

import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.editor.EditorEventManager;

public class SessionCallHierarchyBrowser extends CallHierarchyBrowserBase {

	private final EditorEventManager eventManager;
	private final CallHierarchyItem item;
	
	/**
	 * In the shown provider both come from a prepared call hierarchy, or both are null through the
	 * shorter constructor.
	 */
	public SessionCallHierarchyBrowser(Project project, 
			@Nullable EditorEventManager eventManager, @Nullable CallHierarchyItem item, PsiElement method) {
		super(project, method);
		this.eventManager = eventManager;
		this.item = item;
	}

	public SessionCallHierarchyBrowser(Project project, PsiElement method) {
		this(project, null, null, method);
	}

	public Project getProject() {
		return myProject;
	}

	@Override
	protected void createTrees(@NotNull Map trees) {
		// Both trees share the call hierarchy popup menu and one base-on action, which reuses the
		// shortcut of the CallHierarchy action.
		ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction("CallHierarchyPopupMenu");
		JTree tree = createTree(false);
		PopupHandler.installPopupHandler(tree, group, "CallHierarchyViewPopup", ActionManager.getInstance());
		BaseOnThisMethodAction baseOnThisMethodAction = new BaseOnThisMethodAction();
		baseOnThisMethodAction.registerCustomShortcutSet(
				ActionManager.getInstance().getAction("CallHierarchy").getShortcutSet(), tree);
		// The key doubles as the view type name; createHierarchyTreeStructure and the provider's
		// browserActivated compare against the same literal, so all three must change together.
		trees.put("Callers of {0}", tree);

		tree = createTree(false);
		PopupHandler.installPopupHandler(tree, group, "CallHierarchyViewPopup", ActionManager.getInstance());
		baseOnThisMethodAction.registerCustomShortcutSet(
				ActionManager.getInstance().getAction("CallHierarchy").getShortcutSet(), tree);
		trees.put("Callees of {0}", tree);
	}

	@Override
	protected String getContentDisplayName(@NotNull String typeName, @NotNull PsiElement element) {
		if( item != null)
			return item.getName();
		return "results";
	}

	@Nullable
	@Override
	protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
		return descriptor.getPsiElement();
	}

	@Override
	@Nullable
	protected JPanel createLegendPanel() {
		return null;
	}

	@Override
	protected boolean isApplicableElement(@NotNull PsiElement element) {
		// Every element is accepted, so any target can become the new base.
		return true;
	}

	@Override
	protected boolean isApplicableElementForBaseOn(@NotNull PsiElement element) {
		return isApplicableElement(element);
	}

	@Override
	protected AlphaComparator getComparator() {
		return AlphaComparator.INSTANCE;
	}

	@Override
	protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
		CallHierarchyDirection direction;
		// Only the callees key selects outgoing calls; any other type name, including the callers
		// key, asks for incoming calls.
		if ("Callees of {0}".equals(typeName)) {
			direction = CallHierarchyDirection.CallsFrom;
		} else {
			direction = CallHierarchyDirection.CallsTo;
		}
		
		// The icon comes from the item's symbol kind and is looked up only when an event manager
		// exists.
		Icon icon = (eventManager != null)? eventManager.getIconProvider().getSymbolIcon(item.getKind()) : null;
		// The root has no parent, a usage count of 0 so no usage suffix appears, and is marked as
		// the base node.
		SessionCallHierarchyNodeDescriptor newDescriptor = new SessionCallHierarchyNodeDescriptor(psiElement.getProject(), null,
				psiElement, item, 0, icon, true);
		return new SessionCallHierarchyTreeStructure(myProject, newDescriptor, direction, eventManager);
	}

	public static final class BaseOnThisMethodAction extends CallHierarchyBrowserBase.BaseOnThisMethodAction {
	}
}
