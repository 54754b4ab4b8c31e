/*
 * Performs a rename inside a write task, using the file's open primary text editor to read the
 * current selection. The offset is nudged back one character when the cursor sits just after the
 * name, and then the rename target is resolved. A RenameProcessor scoped to the project runs
 * without a usage preview. The result is an empty WorkspaceEdit, completed only after the
 * processor's prepare step succeeds, because the edits themselves are applied inside the IDE.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.binding.handler.rename.RenameProcessor;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.RenameParams;
import com.privavik.eclipse.lsp4j.WorkspaceEdit;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.BaseRefactoringProcessor;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class RenameHandler extends AbstractHandler {

    public RenameHandler(Session session) {
        super(session);
    }

    public void rename(RenameParams params, CompletableFuture<WorkspaceEdit> result) {
        this.runWriteTask(() -> {
            LanguageContext context = createContext(params.getTextDocument());
            if (context.isValid() && context.file != null) {
                EditorUtils.resolvePositionContext(params);

                TextEditor textEditor = EditorUtils.getPrimaryEditorFor(context.file, session.project).orElse(null);
                if (textEditor != null) {
                    int offset = context.getOffset(params.getPosition());

                    SelectionModel selectionModel = textEditor.getEditor().getSelectionModel();
                    // A cursor at the end of an active selection sits just past the selected word.
                    // For a selection of "foo" at offsets 10–13 with the cursor at 13, the lookup
                    // uses 12.
                    if (offset == selectionModel.getSelectionEnd() && selectionModel.hasSelection()) {
                        offset--;
                    } else {
                        PsiElement element = context.findElementAt(offset);
                        // no element at the offset (e.g. end of file) also steps back one character
                        String elementText = element == null ? "" : element.getText();
                        // Whitespace or punctuation under the cursor means the name ends just
                        // before it, so the lookup moves back one character.
                        if (element instanceof PsiWhiteSpace || PrepareRenameHandler.SPECIAL_CHARS.contains(elementText)) {
                            offset--;
                        }
                    }

                    PsiElement targetElement = context.findTargetElementAt(offset).orElse(null);
                    if (targetElement != null) {
                        RenameProcessor processor = createRenameProcessor(targetElement, params.getNewName());
                        // If the processor's prepare step does not succeed, the callback never
                        // runs and the result is not completed here.
                        invokeRefactoring(processor, () -> result.complete(new WorkspaceEdit()));
                    }
                }
            }
        }, result);
    }

    /**
     * The search scope is limited to the project's own files.
     */
    protected RenameProcessor createRenameProcessor(PsiElement element, @NotNull String newName) {
        GlobalSearchScope scope = GlobalSearchScope.projectScope(session.project);
        return new RenameProcessor(session.project, element, newName, scope, false, false);
    }

    /**
     * The callback and preview setting must be applied before run(), which starts the refactoring.
     */
    protected void invokeRefactoring(BaseRefactoringProcessor processor, Runnable success) {
        processor.setPrepareSuccessfulSwingThreadCallback(success);
        // Turns off the usage preview, so the rename is not held back waiting for a preview of its
        // usages.
        processor.setPreviewUsages(false);
        processor.run();
    }
}
