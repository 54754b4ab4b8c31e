/*
 * Lists modified files as EditLocation entries, each a URI plus a range.
 */
package com.privavik.codetogether.apis.structs;

public class RecentlyModifiedResponse {
    public EditLocation[] modifiedFiles;
}
