/*
 * Kind mapper for CSS that adds a Module entry for CSS_MEDIA elements to the base entries.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.psi.PsiElement;

public class CssKindMapper extends PsiKindMapper {
    public static final String ID = "css";

    public CssKindMapper() {
        add(id -> id.equals("PsiElement(CSS_MEDIA)"), CompletionItemKind.Module, SymbolKind.Module);
    }

    @Override
    public SymbolKind findMatching(PsiElement element) {
        SymbolKind kind = super.findMatching(element);
        // No entry here yields a Property symbol, so Property only comes from the fallback, and
        // any unmatched CSS symbol is reported as Class.
        return kind.equals(SymbolKind.Property) ? SymbolKind.Class : kind;
    }
}
