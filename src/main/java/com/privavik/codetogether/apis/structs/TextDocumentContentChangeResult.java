/*
 * Wraps one ChangeApplied outcome for a submitted change; the no-argument constructor leaves
 * result null.
 */
package com.privavik.codetogether.apis.structs;

public class TextDocumentContentChangeResult
{
    public enum ChangeApplied
    {
        appliedclean,
        appliedbadchecksum,
        revisionmismatch,
        lockfailed, unavailable
    };
    
    public TextDocumentContentChangeResult(){}
    public TextDocumentContentChangeResult( ChangeApplied result )
    {
        this.result = result;
    }
    public ChangeApplied result;
}
