/*
 * Workspace search options. maxFileSize defaults to the string "20M", maxResults to 0, and every
 * flag to false.
 */
package com.privavik.codetogether.apis.structs;

public class SearchInWorkspaceOptions {
	public int maxResults;
    public String maxFileSize = "20M";
    public boolean matchCase;
    public boolean matchWholeWord;
    public boolean useRegExp;
    public boolean includeIgnored;
    public String[] include;
    public String[] exclude;
}
