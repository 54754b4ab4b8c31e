/*
 * Supplies the structure view for a file. The builder makes a SessionStructureViewModel from an
 * editor, the file and that editor's LSP event manager, which is null without an editor, and then
 * asks the platform to build the view on that model. The model is disposed together with the view.
 * When an editor is found and the view is a StructureViewComponent, each document change schedules
 * a deferred task. That task resets the root's cached children and rebuilds the view so the tree
 * follows edits.
 */
package com.privavik.codetogether.idetoide.structure;

import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EditorUtils;
import com.intellij.ide.structureView.StructureView;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewFactory;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.newStructureView.StructureViewComponent;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.wso2.lsp4intellij.editor.EditorEventManager;
import org.wso2.lsp4intellij.editor.EditorEventManagerBase;

public class SessionStructureViewFactory implements PsiStructureViewFactory {

    /**
     * Delay passed to DeferredTask.schedule on each document change.
     */
    public static final int REFRESH_DELAY = 5000;

    @Nullable
    @Override
    public StructureViewBuilder getStructureViewBuilder(@NotNull PsiFile psiFile) {
        return new TreeBasedStructureViewBuilder() {
            @NotNull
            @Override
            public StructureViewModel createStructureViewModel(@Nullable Editor editor) {

                // Without an editor there is no manager, so the context has no uri or document and
                // its isValid returns false.
                EditorEventManager manager = editor != null ? EditorEventManagerBase.forEditor(editor) : null;
                return new SessionStructureViewModel(new StructureModelContext(editor, psiFile, manager));
            }

            @NotNull
            @Override
            public StructureView createStructureView(@Nullable FileEditor fileEditor, @NotNull Project project) {

                Editor editor = null;
                // Uses the editor behind the given file editor, otherwise falls back to whatever
                // EditorUtils reports as the project's active text editor.
                if (fileEditor instanceof TextEditor) {
                    editor = ((TextEditor) fileEditor).getEditor();
                } else {
                    TextEditor textEditor = EditorUtils.getActiveEditor(project).orElse(null);
                    if (textEditor != null) {
                        editor = textEditor.getEditor();
                    }
                }

                StructureViewModel model = createStructureViewModel(editor);
                StructureView view = StructureViewFactory.getInstance(project).createStructureView(fileEditor,
                                                                                                   model,
                                                                                                   project,
                                                                                                   isRootNodeShown());
                // Registering the model under the view ties the model's disposal to the view's.
                Disposer.register(view, model);

                // Live refresh needs a document to listen to and a component that exposes rebuild
                // and its tree model; otherwise the view is not refreshed on edits.
                if (editor != null && view instanceof StructureViewComponent) {
                    final StructureViewComponent structureView = (StructureViewComponent) view;
                    DeferredTask structureViewUpdateJob = new DeferredTask() {
                        @Override
                        protected void run() {
                            // The task can fire after the view has closed or while it is not
                            // displayable, and then it does nothing.
                            if (structureView.isDisposed() || !structureView.isDisplayable())
                                return;
                            StructureViewTreeElement root = structureView.getTreeModel().getRoot();
                            if (root instanceof SessionStructureViewElement) {
                                SessionStructureViewElement element = (SessionStructureViewElement) root;
                                // Clears the root's cached wrappers and lets its element
                                // recompute, so the rebuild reads fresh symbols instead of the old
                                // tree.
                                element.reset();
                            }
                            structureView.rebuild();
                        }
                    };

                    // Passing structureView as the parent disposable removes this listener when
                    // the view is disposed.
                    editor.getDocument().addDocumentListener(new DocumentListener() {
                        @Override
                        public void documentChanged(@NotNull DocumentEvent event) {
                            structureViewUpdateJob.schedule(REFRESH_DELAY);
                        }
                    }, structureView);
                }

                return view;
            }
        };
    }
}
