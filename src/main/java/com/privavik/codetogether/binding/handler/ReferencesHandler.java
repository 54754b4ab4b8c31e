/*
 * Finds every reference to the declaration targeted at the cursor, in a background read task.
 * ReferencesSearch supplies the references, and each reference element is converted to a Location
 * using the target's name, if it has one. Range context is injected into every location before it
 * is collected. The list is completed once after the search; with no target it is not completed
 * here.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.ReferenceParams;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.searches.ReferencesSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ReferencesHandler extends AbstractHandler {

    public ReferencesHandler(Session session) {
        super(session);
    }

    public void references(ReferenceParams params, CompletableFuture<List<? extends Location>> result) {
        this.runBackgroundReadTask("Searching References", () -> {
            LanguageContext context = createContext(params.getTextDocument());
            if (context.isValid()) {
                EditorUtils.resolvePositionContext(params);
                context.findTargetElementAt(params.getPosition()).ifPresent(target -> {

                    List<Location> references = new ArrayList<>();

                    // Only named elements supply a name; for any other target null is passed to
                    // getLocationOf with each reference.
                    String referenceName = (target instanceof PsiNamedElement) ? ((PsiNamedElement)target).getName() : null;

                    // findAll gathers every match before iteration, so the list sent back is
                    // complete rather than streamed.
                    ReferencesSearch//
                            .search(target)//
                            .findAll()//
                            .forEach(ref -> getLocationOf(ref.getElement(), referenceName).ifPresent(location -> {
                               // References whose element has no location are skipped and do not
                               // appear in the list.
                               EditorUtils.injectRangeContext(location.getUri(), location);
                               references.add(location);
                            }));

                    result.complete(references);
                });
            }
        }, result);
    }
}
