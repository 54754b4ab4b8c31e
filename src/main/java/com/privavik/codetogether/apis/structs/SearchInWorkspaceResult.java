package com.privavik.codetogether.apis.structs;

/**
 * contains all matches for a workspace/file
 */
public class SearchInWorkspaceResult {
    /**
     * Matches grouped per file under a root.
     */
    public String root;
    public String fileUri;
    public SearchMatch[] matches;
}
