package com.privavik.codetogether.apis.structs;

/**
 * contains first character offset and preview string for the cursor location (selection)
 */
public class LinePreview {
    /**
     * character is the offset of the first character of text.
     */
    public String text;
    public int character;
}
