/*
 * One match position given by line, character and length, with the line text typed as Object.
 */
package com.privavik.codetogether.apis.structs;

/**
 * contains just matches
 */
public class SearchMatch {
    public int line;
    public int character;
    public int length;
    
    public Object lineText;
}
