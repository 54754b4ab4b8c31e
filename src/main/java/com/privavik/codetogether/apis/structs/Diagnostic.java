/*
 * Diagnostic entry with a range, severity, code, source and message; equality and hashing look at
 * only some of these fields.
 */
package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Range;

public class Diagnostic {
    public static final int SEV_ERROR = 1;
    public static final int SEV_WARNING = 2;
    public static final int SEV_INFO = 3;
    public static final int SEV_HINT = 4;
    
    public Range range;
    public int severity;

    public Object code; 
    public String source;
    public String message;
    
    /**
     * Compares range, message and severity only. Two diagnostics that differ only in code or
     * source are therefore equal. The compared object must have range and message set.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Diagnostic)) {
            return false;
        }
        Diagnostic o = (Diagnostic)obj;
        return o.range.equals(this.range) && o.message.equals(this.message) && o.severity == this.severity;
    }
    
    @Override
    public int hashCode() {
        // The hash leaves out severity, which stays consistent with equals because equal objects
        // share message and range. Diagnostics that differ only in severity simply collide.
        return message.hashCode() * 17 + range.hashCode();
    }
}
