package com.privavik.codetogether.apis.structs;

/**
 * filterFlags is a bit mask; both flags can be set, giving 0x03 when a tree is both too deep and
 * too wide.
 */
public class FileStatTree {
    /**
     * the tree was filtered because it is too deep
     */
    public static final int FILTERED_TOO_DEEP = 0x02;

    /**
     * the tree was filtered because there are too many children
     */
    public static final int FILTERED_TOO_MANY_CHILDREN = 0x01;
    
    public String payloadId;

    /**
     * full payload size
     */
    public int payloadSize;

    /**
     * combination of the FILTERED_* flags
     */
    public int filterFlags;

    public FileStatCompact[] roots;
    
}
