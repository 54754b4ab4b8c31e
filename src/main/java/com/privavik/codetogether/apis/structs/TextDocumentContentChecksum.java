/*
 * Public-field holder of a checksum value together with a first and last line number.
 */
package com.privavik.codetogether.apis.structs;

public class TextDocumentContentChecksum
{
    public long checksum;
    public int firstLine;
    public int lastLine;
}
