/*
 * Maps IDE elements and completion lookups to protocol completion and symbol kinds. It tests an id
 * string, by default the element's toString, against evaluators that subclasses register with add.
 * Results are kept per instance, matched ids in a map and unmatched ids in a set, so each id is
 * evaluated at most once. An id that is unmatched, or comes from no element, falls back to
 * Property for both kinds.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

//helper class which maps a ID from Lookups or Psi elements to corresponding Kind
public abstract class AbstractKindMapper {
    private final Map<String, Kinds> kindCache = new HashMap<>();

    private final Set<String> noMatches = new HashSet<>();

    /**
     * Keys are lambda objects in a HashMap. When several evaluators accept one id, the winner
     * follows hash iteration order, not the order of add calls.
     */
    private final Map<Function<String, Boolean>, Kinds> supportedKinds = new HashMap<>();

    private final Kinds defaultKinds = new Kinds(CompletionItemKind.Property, SymbolKind.Property);

    public CompletionItemKind findMatching(LookupElement element) {
        // A lookup with no element gives a null id and so the default kinds.
        String id = getId(element.getPsiElement());
        return doFindMatching(id).completion;
    }

    public SymbolKind findMatching(PsiElement element) {
        String id = getId(element);
        return doFindMatching(id).symbol;
    }

    protected Kinds doFindMatching(String id) {
        if (id == null)
            return defaultKinds;

        if (noMatches.contains(id))
            return defaultKinds;

        if (kindCache.containsKey(id))
            return kindCache.get(id);

        Optional<Kinds> kind = supportedKinds.entrySet().stream().filter(entry -> entry.getKey().apply(id)).map(Map.Entry::getValue).findFirst();
        if (kind.isPresent()) {
            kindCache.put(id, kind.get());
            return kind.get();
        }

        noMatches.add(id);

        return defaultKinds;
    }

    protected String getId(PsiElement element) {
        return element != null ? element.toString() : null;
    }

    protected void add(Function<String, Boolean> evaluator, CompletionItemKind completion, SymbolKind symbol) {
        supportedKinds.put(evaluator, new Kinds(completion, symbol));
    }

    private static class Kinds {
        public final CompletionItemKind completion;

        public final SymbolKind symbol;

        public Kinds(CompletionItemKind completion, SymbolKind symbol) {
            this.completion = completion;
            this.symbol = symbol;
        }
    }
}
