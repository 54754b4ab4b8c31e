/*
 * Maps TypeScript PSI element type ids to completion and symbol kinds by passing five exact-match
 * predicates to the inherited add, each with a CompletionItemKind and a SymbolKind.
 */
package com.privavik.codetogether.binding.handler.mapper;

import com.privavik.eclipse.lsp4j.CompletionItemKind;
import com.privavik.eclipse.lsp4j.SymbolKind;

public class TypeScriptKindMapper extends PsiKindMapper {
	public static final String ID = "typescript";

	public TypeScriptKindMapper() {
		add(id -> id.equals("TypeScriptClass"), CompletionItemKind.Class, SymbolKind.Class);
		add(id -> id.equals("TypeScriptInterface"), CompletionItemKind.Interface, SymbolKind.Interface);
		add(id -> id.equals("TypeScriptField"), CompletionItemKind.Property, SymbolKind.Property);
		add(id -> id.equals("TypeScriptFunction"), CompletionItemKind.Method, SymbolKind.Method);
		// Function expressions get the same Method kinds as declared functions.
		add(id -> id.equals("TypeScriptFunctionExpression"), CompletionItemKind.Method, SymbolKind.Method);
	}
}
