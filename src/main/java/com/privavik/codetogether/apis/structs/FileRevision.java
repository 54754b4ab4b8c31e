/*
 * Associates a file URI string with a RevisionId value.
 */
package com.privavik.codetogether.apis.structs;

public class FileRevision {
    public String uri;
    public RevisionId revision;
}
