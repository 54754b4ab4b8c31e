/*
 * Wraps a batch of FileChange entries in a single array field.
 */
package com.privavik.codetogether.apis.structs;

/**
 * FileChange group
 */
public class DidFilesChangedParams {
    public FileChange[] changes;
}
