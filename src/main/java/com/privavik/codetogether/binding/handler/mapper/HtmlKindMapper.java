/*
 * Kind mapper for HTML that reports HtmlTag elements as fields, for both completion and symbols,
 * on top of the base entries.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;

public class HtmlKindMapper extends PsiKindMapper {
    public static final String ID = "angular2html";

    public HtmlKindMapper() {
        add(id -> id.equals("HtmlTag"), CompletionItemKind.Field, SymbolKind.Field);
    }
}
