package com.privavik.codetogether.apis.structs;

import com.google.gson.annotations.SerializedName;

/**
 * completion item data carried between the server and client, used to support resolve/callback.
 * Short serialized names are used to keep the data compact.
 */
public class CompletionData {
    /**
     * this completion item can be resolved
     */
    public static final int RESOLVE = 2;
    
    /**
     * this completion item is handled by a callback request
     */
    public static final int CALLBACK = 4;
    
    /**
     * this completion item is a snippet 
     */
    public static final int SNIPPET = 8;
    
    /**
     * this completion item has insertAsFilter flag set
     */
    public static final int INSERT_AS_FILTER = 16;

    /**
     * insert context used to adjust offsets when computing the insertion position
     */
    @SerializedName("ic")
    public InsertContextCompact insertContext;
    
    /**
     * displayed suffix for the completion item
     */
    @SerializedName("s")
    public String labelSuffix;
    
    /** 
     * combination of the flag constants above
     */
    @SerializedName("f")
    public int flag;
}
