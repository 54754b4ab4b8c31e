/*
 * Kind mapper for Kotlin built on the Java mapper. It adds entries for functions, classes,
 * properties and value parameters, and keeps the Java and base entries.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;

public class KotlinKindMapper extends JavaKindMapper {
    public static final String ID = "kotlin";

    public KotlinKindMapper() {
        add(id -> id.equals("FUN"), CompletionItemKind.Function, SymbolKind.Function);
        add(id -> id.equals("CLASS"), CompletionItemKind.Class, SymbolKind.Class);
        add(id -> id.equals("PROPERTY"), CompletionItemKind.Property, SymbolKind.Property);
        add(id -> id.equals("VALUE_PARAMETER"), CompletionItemKind.TypeParameter, SymbolKind.TypeParameter);
    }

    @Override
    public CompletionItemKind findMatching(LookupElement element) {
        // A lookup without an element is reported as Folder before any id matching.
        if (element.getPsiElement() == null)
            return CompletionItemKind.Folder;
        // The Java override has already refined Class and turned Property into Class. So a match
        // from the PROPERTY entry arrives here as Class and is checked for interface or enum
        // again.
        CompletionItemKind kind = super.findMatching(element);
        if (kind == CompletionItemKind.Class) {
            PsiElement psiElement = element.getPsiElement();
            if (psiElement != null) {
                if (isInterface(psiElement))
                    return CompletionItemKind.Interface;
                if (isEnum(psiElement))
                    return CompletionItemKind.Enum;
            }
        }
        return kind;
    }

    @Override
    public SymbolKind findMatching(PsiElement element) {
        // The Java override has already applied the same interface-then-enum refinement to Class
        // results.
        SymbolKind kind = super.findMatching(element);
        if (kind == SymbolKind.Class) {
            if (isInterface(element))
                return SymbolKind.Interface;
            if (isEnum(element))
                return SymbolKind.Enum;
        }
        return kind;
    }
}
