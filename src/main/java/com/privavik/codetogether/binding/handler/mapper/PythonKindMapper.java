/*
 * Kind mapper for Python that matches functions by prefix and classes and target expressions
 * exactly. It then uses the element's ancestors to turn functions in a class into methods and
 * variables under a class into fields.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.psi.PsiElement;

public class PythonKindMapper extends PsiKindMapper {
    public static final String ID = "python";

    public PythonKindMapper() {
        add(id -> id.startsWith("PyFunction"), CompletionItemKind.Function, SymbolKind.Function);
        add(id -> id.equals("PyClass"), CompletionItemKind.Class, SymbolKind.Class);
        add(id -> id.equals("PyTargetExpression"), CompletionItemKind.Variable, SymbolKind.Variable);
    }

    @Override
    public SymbolKind findMatching(PsiElement element) {
        SymbolKind kind = super.findMatching(element);
        PsiElement parent = element.getParent();
        if (parent != null) {
            // A function is checked against its parent. Any other kind is checked against its
            // grandparent, and only Variable with a PyClass grandparent becomes Field.
            if (kind == SymbolKind.Function) {
                if ("PyClass".equals(getId(parent))) {
                    kind = SymbolKind.Method;
                }
            } else {
                parent = parent.getParent();
                if (parent != null) {
                    if (kind == SymbolKind.Variable) {
                        if ("PyClass".equals(getId(parent))) {
                            kind = SymbolKind.Field;
                        }
                    }
                }
            }
        }
        return kind;
    }
}
