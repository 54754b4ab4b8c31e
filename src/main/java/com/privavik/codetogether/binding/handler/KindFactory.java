/*
 * Maps PSI elements and completion lookup elements to LSP SymbolKind and CompletionItemKind
 * values. It picks a language-specific mapper keyed by the element's lowercased language ID and
 * falls back to the generic PsiKindMapper. The table is filled once in the static initializer and
 * only read afterwards.
 */
package com.privavik.codetogether.binding.handler;

import com.privavik.codetogether.binding.handler.mapper.AbstractKindMapper;
import com.privavik.codetogether.binding.handler.mapper.CssKindMapper;
import com.privavik.codetogether.binding.handler.mapper.HtmlKindMapper;
import com.privavik.codetogether.binding.handler.mapper.JavaKindMapper;
import com.privavik.codetogether.binding.handler.mapper.JavaScriptKindMapper;
import com.privavik.codetogether.binding.handler.mapper.KotlinKindMapper;
import com.privavik.codetogether.binding.handler.mapper.PhpKindMapper;
import com.privavik.codetogether.binding.handler.mapper.PsiKindMapper;
import com.privavik.codetogether.binding.handler.mapper.PythonKindMapper;
import com.privavik.codetogether.binding.handler.mapper.TypeScriptKindMapper;
import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;

import java.util.HashMap;
import java.util.Map;

public class KindFactory {

    /**
     * Keys must be lowercase because lookups lowercase the language ID first. For example, an
     * element whose language ID is "Python" becomes "python" and gets PythonKindMapper.
     */
    private static final Map<String, AbstractKindMapper> customKindMappers = new HashMap<>();
    /**
     * Shared fallback for null elements and for any language without an entry in the table.
     */
    private static final AbstractKindMapper genericMapper = new PsiKindMapper();

    static {
        customKindMappers.put("java", new JavaKindMapper());
        customKindMappers.put("kotlin", new KotlinKindMapper());
        customKindMappers.put("python", new PythonKindMapper());
        customKindMappers.put("angular2html", new HtmlKindMapper());
        customKindMappers.put("ecmascript 6", new JavaScriptKindMapper());
        customKindMappers.put("typescript", new TypeScriptKindMapper());
        customKindMappers.put("css", new CssKindMapper());
        customKindMappers.put("php", new PhpKindMapper());
    }

    /**
     * Only static lookups are offered, so the class is not instantiated.
     */
    private KindFactory() {}

    /**
     * A lookup element without a PSI element reaches getMapper with null and is mapped by the
     * generic mapper.
     */
    public static CompletionItemKind getCompletionKind(LookupElement lookupElement) {
        return getMapper(lookupElement.getPsiElement()).findMatching(lookupElement);
    }

    public static SymbolKind getSymbolKind(PsiElement element) {
        return getMapper(element).findMatching(element);
    }

    private static AbstractKindMapper getMapper(PsiElement element) {

        if (element != null) {
            // Lowercasing makes the lookup ignore case in the language ID.
            String lang = element.getLanguage().getID().toLowerCase();

            if (customKindMappers.containsKey(lang)) {
                return customKindMappers.get(lang);
            }
        }

        return genericMapper;
    }
}
