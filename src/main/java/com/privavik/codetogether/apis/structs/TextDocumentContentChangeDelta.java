/*
 * Public-field record of one text change: a Range, its length, the replacement text and an
 * encrypted flag.
 */
package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Range;

public class TextDocumentContentChangeDelta
{
    public Range range;
    public int rangeLength;
    public String text;
    public boolean encrypted;
}
