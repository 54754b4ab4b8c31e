/*
 * Value type identifying a file revision by an origin string and a sequence number, with equals
 * and hashCode over both.
 */
package com.privavik.codetogether.apis.structs;

import java.util.Objects;

/**
 * references a revision of a file 
 */
public class RevisionId {
    /** 
     * origin of this revision
     */
    public String origin;
    
    /** sequence number of this revision
     */
    public int seq = 0;
    
    /**
     * Leaves origin null and seq at 0.
     */
    public RevisionId() {
    }
    
    public RevisionId(String origin, int seq) {
        this.origin = origin;
        this.seq = seq;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(origin, seq);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Identity shortcut. The full check below is null-safe on origin.
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RevisionId)) {
            return false;
        }
        RevisionId other = (RevisionId)obj;
        return Objects.equals(origin, other.origin) && seq == other.seq;
    }
    
    @Override
    public String toString() {
        // Prints as [origin.seq]: origin "a" with seq 3 gives [a.3], and a null origin prints as
        // null.
        return "[" + origin + "." + seq + "]";
    }
}
