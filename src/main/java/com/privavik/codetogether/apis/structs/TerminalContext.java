package com.privavik.codetogether.apis.structs;

/**
 * Shared terminal state
 */
public class TerminalContext {
    
    /**
     * Represents permissions for the participant
     */
    public static enum TerminalPermission {
        READ_ONLY,
        READ_WRITE
    }
    
    /**
     * id is final, fixed at construction; the rest can change later.
     */
    public final String id;
    
    public String title;
    
    public TerminalPermission permission;
    
    /**
     * Flag of the shared terminal
     */
    public boolean shared;
    
    /**
     * Flag showing if terminal is active
     */
    public boolean active =false;

    public TerminalContext(String id, String title, TerminalPermission permission, boolean shared) {
        this.id = id;
        this.title = title;
        this.permission = permission;
        this.shared = shared;
    }
    

}
