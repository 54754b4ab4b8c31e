/*
 * Shows a type hierarchy taken from the language server rather than from local PSI analysis. A
 * view change is routed through obtainTypeHierarchy, which runs on a background read task. That
 * task maps the view type to a direction, asks the editor's event manager for a root descriptor at
 * a cached caret offset, and stores it in baseDescriptor. Only then does it hand back to the
 * framework's changeView on the UI thread. The framework then calls createHierarchyTreeStructure,
 * which builds the tree from that stored descriptor. So baseDescriptor must be set before
 * super.changeView runs.
 */
package com.privavik.codetogether.idetoide.hierarchy;

import com.privavik.codetogether.util.EditorUtils;
import com.privavik.codetogether.util.UIUtils;
import com.privavik.eclipse.lsp4j.TypeHierarchyDirection;
import com.intellij.ide.hierarchy.HierarchyNodeDescriptor;
import com.intellij.ide.hierarchy.HierarchyTreeStructure;
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase;
import com.intellij.ide.util.treeView.AlphaComparator;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.ThrowableRunnable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

public class SessionTypeHierarchyBrowser extends TypeHierarchyBrowserBase {

    public static String TYPE_HIERARCHY_TYPE;
    public static String SUBTYPES_HIERARCHY_TYPE;
    public static String SUPERTYPES_HIERARCHY_TYPE;

    static {
        // The view-type keys are read through static getters found by reflection. If any lookup
        // fails, the catch overwrites all three keys with literal patterns, including any already
        // read.
        try {
            Method declaredMethod = TypeHierarchyBrowserBase.class.getMethod("getTypeHierarchyType");
            TYPE_HIERARCHY_TYPE = (String) declaredMethod.invoke(null);

            declaredMethod = TypeHierarchyBrowserBase.class.getMethod("getSubtypesHierarchyType");
            SUBTYPES_HIERARCHY_TYPE = (String) declaredMethod.invoke(null);

            declaredMethod = TypeHierarchyBrowserBase.class.getMethod("getSupertypesHierarchyType");
            SUPERTYPES_HIERARCHY_TYPE = (String) declaredMethod.invoke(null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
            TYPE_HIERARCHY_TYPE = "Class {0}";
            SUBTYPES_HIERARCHY_TYPE = "Subtypes of {0}";
            SUPERTYPES_HIERARCHY_TYPE = "Supertypes of {0}";
        }
    }

    /**
     * The element the browser was opened for. Its containing file picks the editor that is
     * queried.
     */
    private final PsiElement element;
    /**
     * The caret offset sent to the server. -1 means it has not been read yet.
     */
    private int offset;
    /**
     * The root returned by the latest server query. It is read by the display name and the tree
     * structure.
     */
    private HierarchyNodeDescriptor baseDescriptor;

    public SessionTypeHierarchyBrowser(Project project, PsiElement element) {
        super(project, element);
        this.element = element;
        offset = -1;
    }

    public Project getProject() {
        return myProject;
    }

    @Override
    protected boolean isInterface(@NotNull PsiElement element) {
        return false;
    }

    @Override
    protected void createTrees(@NotNull Map trees) {
        createTreeAndSetupCommonActions(trees, "TypeHierarchyPopupMenu");
    }

    @Override
    protected String getContentDisplayName(@NotNull String typeName, @NotNull PsiElement element) {
        // The tab title is the root item's name once a query has succeeded. Before that it is the
        // fixed text "results".
        if (baseDescriptor instanceof SessionTypeHierarchyNodeDescriptor) {
            return ((SessionTypeHierarchyNodeDescriptor)baseDescriptor).getName();
        }
        return "results";
    }

    @Override
    protected PsiElement getElementFromDescriptor(@NotNull HierarchyNodeDescriptor descriptor) {
        return descriptor.getPsiElement();
    }

    @Nullable
    @Override
    protected JPanel createLegendPanel() {
        return null;
    }

    @Override
    protected boolean isApplicableElement(@NotNull PsiElement element) {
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
    public void changeView(@NotNull String typeName, boolean requestFocus) {
        // The framework's changeView is deferred, so the view only switches once server data is
        // available.
        obtainTypeHierarchy(typeName, requestFocus);
    }

    @Override
    protected HierarchyTreeStructure createHierarchyTreeStructure(@NotNull String typeName, @NotNull PsiElement psiElement) {
        // Both arguments are ignored. The tree is always rooted at the descriptor stored by the
        // most recent obtainTypeHierarchy run.
        return new SessionTypeHierarchyTreeStructure(myProject, baseDescriptor);
    }

    @Override
    protected boolean canBeDeleted(PsiElement psiElement) {
        return false;
    }

    protected String getQualifiedName(PsiElement psiElement) {
        try {
            // Any element class exposing a public no-argument getQualifiedName works. If the call
            // fails, the result is an empty string.
            Method method = psiElement.getClass().getMethod("getQualifiedName");
            return (String) method.invoke(psiElement);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return "";
        }
    }

    private void obtainTypeHierarchy(final String typeName, final boolean requestFocus) {
        runBackgroundReadTask(() -> {
            VirtualFile file = element.getContainingFile().getVirtualFile();
            // If no primary editor is open for the file, or it has no event manager, nothing
            // happens and the view stays as it was.
            Optional<TextEditor> editor = EditorUtils.getPrimaryEditorFor(file, myProject);
            if (editor.isPresent()) {
                EditorEventManager eventManager = EditorEventManagerBase.forEditor(editor.get().getEditor());
                if (eventManager != null) {
                    // The offset is captured only on the first query. Later switches between
                    // supertypes, subtypes and both keep querying the same position even if the
                    // caret has since moved.
                    if (offset == -1) {
                        offset = editor.get().getEditor().getCaretModel().getOffset();
                    }

                    TypeHierarchyDirection direction;
                    // Matching is by the view-type key. For example, SUPERTYPES_HIERARCHY_TYPE
                    // gives Parents. Any other key, including TYPE_HIERARCHY_TYPE, gives Both.
                    if (SUPERTYPES_HIERARCHY_TYPE.equals(typeName)) {
                        direction = TypeHierarchyDirection.Parents;
                    }
                    else if (SUBTYPES_HIERARCHY_TYPE.equals(typeName)) {
                        direction = TypeHierarchyDirection.Children;
                    }
                    else {
                        direction = TypeHierarchyDirection.Both;
                    }
                    baseDescriptor = eventManager.typeHierarchy(offset, direction);
                    // A null result leaves the previous view and descriptor in place.
                    if (baseDescriptor != null) {
                        // update the UI
                        UIUtils.runInUIAsync(() -> {
                            // The UI update is posted to the UI thread because this code runs on
                            // the background task.
                            super.changeView(typeName, requestFocus);
                        });
                    }
                }
            }
        });
    }

    private void runBackgroundReadTask(ThrowableRunnable<RuntimeException> task) {
        ProgressManager.getInstance().run(new Task.Backgroundable(myProject, "Retrieving type hierarchy...") {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
                // Wrapping the task in a read action lets it read PSI and the virtual file off the
                // UI thread.
                ReadAction.run(task);
            }
        });
    }
}
