package com.privavik.codetogether.apis.structs;

import com.google.gson.annotations.SerializedName;

/**
 * Compact form; single-letter names keep completion data small.
 */
public class InsertContextCompact {
    /**
     * amount of chars to shift start/end of the replacement text in the document
     * when calculating the insertion text edit for the completion item
     */
    @SerializedName("s")
    public int startShift;
    
    @SerializedName("e")
    public int endShift;
}
