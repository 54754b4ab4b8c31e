/*
 * Public-field record of one text change: a Range with its offset and length, the replacement text
 * and an encrypted flag.
 */
package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Range;

public class TextDocumentContentChangeEvent
{
    public Range range;
    public int rangeOffset;
    public int rangeLength;
    public String text;
    public boolean encrypted;    
}
