/*
 * Kind mapper for JavaScript with entries for variables, functions, structure-view elements,
 * function expressions and definition expressions. Ids are shortened before matching, and a method
 * whose parent is an assignment expression becomes a function symbol.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.psi.PsiElement;

public class JavaScriptKindMapper extends PsiKindMapper {
    public static final String ID = "ecmascript 6";

    public JavaScriptKindMapper() {
        add(id -> id.equals("JSVariable"), CompletionItemKind.Variable, SymbolKind.Variable);
        add(id -> id.equals("JSFunction"), CompletionItemKind.Function, SymbolKind.Function);
        add(id -> id.equals("JSStructureViewElement"), CompletionItemKind.Module, SymbolKind.Module);
        add(id -> id.equals("JSFunctionExpression"), CompletionItemKind.Method, SymbolKind.Method);
        add(id -> id.equals("JSDefinitionExpression"), CompletionItemKind.Variable, SymbolKind.Variable);
    }

    @Override
    public SymbolKind findMatching(PsiElement element) {
        SymbolKind kind = super.findMatching(element);
        PsiElement parent = element.getParent();
        if (parent != null) {
            // Only Method results are rewritten: when the parent's id, shortened by this class's
            // getId, is JSAssignmentExpression, the result becomes Function.
            if (SymbolKind.Method.equals(kind)) {
                if ("JSAssignmentExpression".equals(getId(parent))) {
                    kind = SymbolKind.Function;
                }
            }
        }
        return kind;
    }

    @Override
    protected String getId(PsiElement element) {
        String id = super.getId(element);
        // After the base class cuts at the first ":", an id containing "$" keeps the text before
        // the first "$" and then the text after the last ".". For example, "a.b.JSVariable$x"
        // becomes "JSVariable". Ids without "$" pass unchanged.
        if (id != null && id.contains("$")) {
            id = id.substring(0, id.indexOf("$"));

            int dot = id.lastIndexOf(".");
            if (dot > -1)
                id = id.substring(dot + 1);
        }
        return id;
    }
}
