/*
 * Kind mapper for Java that adds builder-made methods to the base entries. It refines Class
 * results into Interface or Enum by asking the element itself through reflection.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;

public class JavaKindMapper extends PsiKindMapper {
    public static final String ID = "java";

    public JavaKindMapper() {
        add(id -> id.equals("LightMethodBuilder"), CompletionItemKind.Method, SymbolKind.Method);
    }

    @Override
    public SymbolKind findMatching(PsiElement element) {
        SymbolKind kind = super.findMatching(element);
        // The interface check runs first, so an element that answers true to both is reported as
        // Interface.
        if (kind == SymbolKind.Class) {
            if (isInterface(element))
                return SymbolKind.Interface;
            if (isEnum(element))
                return SymbolKind.Enum;
        }
        return kind;
    }

    @Override
    public CompletionItemKind findMatching(LookupElement element) {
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
        // Lookups that matched nothing come back as Class instead of Property, without the
        // interface or enum refinement.
        return kind.equals(CompletionItemKind.Property) ? CompletionItemKind.Class : kind;
    }
}
