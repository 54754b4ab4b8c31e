/*
 * Kind mapper for PHP. Ids starting with PhpClass are classes, while MethodImpl, FieldImpl and
 * FunctionImpl must match exactly to give methods, fields and functions.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;

public class PhpKindMapper extends PsiKindMapper {
    public static final String ID = "php";

    public PhpKindMapper() {
        add(id -> id.startsWith("PhpClass"), CompletionItemKind.Class, SymbolKind.Class);
        add(id -> id.equals("MethodImpl"), CompletionItemKind.Method, SymbolKind.Method);
        add(id -> id.equals("FieldImpl"), CompletionItemKind.Field, SymbolKind.Field);
        add(id -> id.equals("FunctionImpl"), CompletionItemKind.Function, SymbolKind.Function);
    }
}
