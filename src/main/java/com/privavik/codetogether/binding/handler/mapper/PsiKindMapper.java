/*
 * Base kind mapper for IDE program elements, with entries for methods, fields, local variables,
 * classes, keywords, packages, enum constants and parameters. It trims ids at the first colon
 * before matching. It also offers reflective interface and enum checks for subclasses that refine
 * Class results.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.psi.PsiElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PsiKindMapper extends AbstractKindMapper {

    public PsiKindMapper() {
        add(id -> id.equals("PsiMethod"), CompletionItemKind.Method, SymbolKind.Method);
        add(id -> id.equals("PsiField"), CompletionItemKind.Field, SymbolKind.Field);
        add(id -> id.equals("PsiLocalVariable"), CompletionItemKind.Variable, SymbolKind.Variable);
        add(id -> id.equals("PsiClass"), CompletionItemKind.Class, SymbolKind.Class);
        // Keywords have no symbol kind, so a symbol lookup for a keyword element returns null.
        add(id -> id.equals("PsiKeyword"), CompletionItemKind.Keyword, null);
        add(id -> id.equals("PsiPackage"), CompletionItemKind.Folder, SymbolKind.Package);
        add(id -> id.equals("PsiEnumConstant"), CompletionItemKind.EnumMember, SymbolKind.EnumMember);
        add(id -> id.equals("PsiParameter"), CompletionItemKind.TypeParameter, SymbolKind.TypeParameter);
    }

    @Override
    protected String getId(PsiElement element) {
        String id = super.getId(element);
        // Only the text before the first ":" is matched, e.g. "PsiMethod:foo" becomes "PsiMethod".
        if (id != null && id.contains(":")) {
            id = id.substring(0, id.indexOf(":"));
        }
        return id;
    }

    protected boolean isInterface(PsiElement element) {
        try {
            // getMethod finds only public methods, inherited ones included. A missing method, or
            // one that throws, gives false.
            Method method = element.getClass().getMethod("isInterface");
            return (boolean) method.invoke(element);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

    protected boolean isEnum(PsiElement element) {
        try {
            Method method = element.getClass().getMethod("isEnum");
            return (boolean) method.invoke(element);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }
}
