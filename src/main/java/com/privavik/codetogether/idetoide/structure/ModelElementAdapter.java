/*
 * Common view of a structure-tree symbol, built either from a `DocumentSymbol` or a flat
 * `SymbolInformation`, with a child list that can be reset.
 */
package com.privavik.codetogether.idetoide.structure;

import com.privavik.eclipse.lsp4j.Range;
import com.privavik.eclipse.lsp4j.RangeContext;
import com.privavik.eclipse.lsp4j.SymbolKind;

import java.util.List;

public interface ModelElementAdapter {

	String getName();
	Range getRange();
	RangeContext getRangeContext();
	SymbolKind getKind();
	List<ModelElementAdapter> getChildren();
	void resetChildren();
}
