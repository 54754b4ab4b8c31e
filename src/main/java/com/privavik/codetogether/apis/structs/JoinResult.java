/*
 * Result of a join attempt. The result field holds one of OK, PASSWORD_REQUIRED, NO_HOST or
 * MAX_CLIENTS.
 */
package com.privavik.codetogether.apis.structs;

public class JoinResult {
    public static final int OK = 0;
    public static final int PASSWORD_REQUIRED = 1;
    public static final int NO_HOST = 2;
    public static final int MAX_CLIENTS = 3;
    
    /**
     * A separate numbering used only for maxReason, so a value of 1 here does not mean
     * PASSWORD_REQUIRED.
     */
    public static final int MAX_REASON_ANONYMOUS = 1;
    public static final int MAX_REASON_REGISTERED = 2;
    public static final int MAX_REASON_MAX_CONNECTIONS = 3;
    
    /**
     * Defaults to 0, which is OK.
     */
    public int result;
    public String sessionTeamKey;
    public String message;
    public String hostVersion;
    public String oobId;

    /**
     * reason details for MAX_CLIENTS use MAX_REASON_* values for details 
     */
    public int maxReason;
}
