/*
 * Data holder for the outcome of a join authorization; result is meant to hold one of the integer
 * codes declared here.
 */
package com.privavik.codetogether.apis.structs;

public class AuthorizeJoinResult {
    public static final int UNAVAILABLE = -1;
    public static final int AUTHORIZED = 0;
    public static final int SYSTEM_REJECTED = 1;
    public static final int USER_REJECTED = 2;
    public static final int TIMED_OUT = 3;
    public static final int WRONG_KEY = 4;
    public static final int OLD_CLIENT = 10;
    
    /**
     * The codes are not contiguous: UNAVAILABLE is -1 and OLD_CLIENT is 10. Because an int
     * defaults to 0, a freshly constructed instance reads as AUTHORIZED.
     */
    public int result;
    public String payload;
    public ParticipantPermissions permissions;
    public String authData;
    public boolean legacy;
}
