/*
 * Pairs a document URI string with a Range inside that document.
 */
package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Range;

/**
 * cursor editing location
 */
public class EditLocation {
	public String uri;
    public Range range;
}
