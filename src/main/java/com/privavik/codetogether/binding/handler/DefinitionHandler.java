/*
 * Answers LSP go-to-definition requests by finding the reference at the requested position inside
 * a background read task, resolving it, and returning its target's location with range context
 * added.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.util.EditorUtils;
import com.privavik.eclipse.lsp4j.DefinitionParams;
import com.privavik.eclipse.lsp4j.Location;
import com.privavik.eclipse.lsp4j.LocationLink;
import com.privavik.eclipse.lsp4j.jsonrpc.messages.Either;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DefinitionHandler extends AbstractHandler {

    public DefinitionHandler(Session session) {
        super(session);
    }

    // When a reference is found, the result gets a list with at most one location, empty if the
    // reference resolves to nothing or its target has no location. Otherwise this code does not
    // complete the result itself; it is passed on to runBackgroundReadTask.
    public void definition(DefinitionParams params,
                           CompletableFuture<Either<List<? extends Location>, List<? extends LocationLink>>> result) {
        runBackgroundReadTask("Searching Definitions", () -> {
            LanguageContext context = createContext(params.getTextDocument());

            if (context.isValid()) {

                // The request position is adjusted before it is used to look up the reference.
                EditorUtils.resolvePositionContext(params);

                PsiReference reference = context.findReferenceAt(params.getPosition());
                if (reference != null) {
                    List<Location> definitions = new ArrayList<Location>();

                    PsiElement definitionElement = reference.resolve();

                    if (definitionElement != null) {
                        getLocationOf(definitionElement).ifPresent(location -> {
                            // Range context is added to the location before it is returned.
                            EditorUtils.injectRangeContext(location.getUri(), location);
                            definitions.add(location);
                        });
                    }

                    result.complete(Either.forLeft(definitions));
                }
            }
        }, result);
    }

}
