/*
 * Presents an LSP `DocumentSymbol` as a `ModelElementAdapter`. Name, range, range context and kind
 * are passed straight through, and child symbols are wrapped lazily and cached.
 */
package com.privavik.codetogether.idetoide.structure;

import com.privavik.eclipse.lsp4j.DocumentSymbol;
import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.privavik.eclipse.lsp4j.SymbolKind;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DocumentSymbolAdapter implements ModelElementAdapter {

	private final DocumentSymbol symbol;
	/**
	 * Null means the wrappers have not been built since construction or the last `resetChildren`.
	 */
	private List<ModelElementAdapter> children;

	public DocumentSymbolAdapter(@NotNull DocumentSymbol symbol) {
		this.symbol = symbol;
	}

	@Override
	public String getName() {
		return symbol.getName();
	}

	@Override
	public Range getRange() {
		return symbol.getRange();
	}

	@Override
	public RangeContext getRangeContext() {
		return symbol.getRangeContext();
	}

	@Override
	public SymbolKind getKind() {
		return symbol.getKind();
	}

	/**
	 * The first call wraps each child symbol in a new adapter; a null child list yields an
	 * immutable empty list. The result is reused until `resetChildren`.
	 */
	@Override
	public List<ModelElementAdapter> getChildren() {
		if (children == null) {
			if (symbol.getChildren() != null) {
				children = symbol.getChildren().stream().map(DocumentSymbolAdapter::new).collect(Collectors.toList());
			} else {
				children = Collections.emptyList();
			}
		}
		return children;
	}

	/**
	 * Clearing the cache makes the next `getChildren` build fresh wrappers from the symbol's
	 * current children.
	 */
	@Override
	public void resetChildren() {
		children = null;
	}
}
