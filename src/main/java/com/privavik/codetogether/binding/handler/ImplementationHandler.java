/*
 * Finds implementations of the symbol under the cursor inside a write task, which needs the file's
 * open primary text editor. The target is located with TargetElementUtil using
 * ImplementationSearcher's flags. Then the searcher's non-public searchImplementations is called
 * reflectively on a subclass whose definitions come from DefinitionsScopedSearch. Each result with
 * a location becomes an LSP Location with range context injected. The result is always the Left
 * side: a list that is empty when there is no editor or nothing is found.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.ImplementationParams;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.LocationLink;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.navigation.ImplementationSearcher;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.searches.DefinitionsScopedSearch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class ImplementationHandler extends AbstractHandler {

    public ImplementationHandler(Session session)
    {
        super(session);
    }

    public void implementation(ImplementationParams params, CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> result)
    {
        this.runWriteTask(() ->{
            LanguageContext context = this.createContext(params.getTextDocument());
            if(context.isValid()) {
                EditorUtils.resolvePositionContext(params);
                int offset = context.getOffset(params.getPosition());
                // Both TargetElementUtil and the searcher work against an Editor, so without an
                // open primary editor no search is attempted.
                TextEditor textEditor = EditorUtils.getPrimaryEditorFor(context.file, session.project).orElse(null);
                List<Location> implLocations = new ArrayList<>();
                if(textEditor != null) {
                    Editor editor = textEditor.getEditor();
                    // May be null when nothing at the offset resolves to a target.
                    PsiElement e = TargetElementUtil.getInstance().findTargetElement(editor, ImplementationSearcher.getFlags(), offset);
                    PsiElement[] targetElements = this.searchImplementations(editor, e, offset);
                    if (targetElements != null) {
                        for (PsiElement pe : targetElements) {
                            // Elements for which getLocationOf yields nothing, such as those
                            // without a file location, are skipped.
                            this.getLocationOf(pe).ifPresent(loc -> {
                                EditorUtils.injectRangeContext(loc.getUri(), loc);
                                implLocations.add(loc);
                            });
                        }
                    }
                }

                // Completed only for a valid context; an invalid one leaves completion to
                // runWriteTask.
                result.complete(Either.forLeft(implLocations));

            }
        }, result);
    }

    /**
     * Returns an empty array if the method cannot be found, accessed or invoked. An exception
     * thrown by the search itself arrives wrapped in InvocationTargetException and also ends up as
     * an empty array.
     */
    private PsiElement[] searchImplementations(Editor editor, PsiElement element, int offset)
    {
        // Overriding searchDefinitions makes the searcher gather definitions with
        // DefinitionsScopedSearch, limited to the scope the searcher computes for the element and
        // editor.
        ImplementationSearcher searcher = new ImplementationSearcher() {
            @NotNull
            protected PsiElement[] searchDefinitions(PsiElement element, Editor editor) {
                return DefinitionsScopedSearch.search(element, this.getSearchScope(element, editor)).toArray(new PsiElement[0]);
            }
        };

        // the searcher's searchImplementations method is not public, so it is invoked reflectively
        try {
            Method searchImplementations = ImplementationSearcher.class.getDeclaredMethod("searchImplementations", Editor.class, PsiElement.class, int.class);
            // Lifts Java's access check so the non-public method can be invoked on the subclass
            // instance.
            searchImplementations.setAccessible(true);
            return (PsiElement[])searchImplementations.invoke(searcher, editor, element, offset);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            return new PsiElement[0];
        }
    }

}
