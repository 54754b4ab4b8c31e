/*
 * Data holder describing a connection setup: session and user identifiers, host IDE and plugin
 * details, and session flags.
 */
package com.privavik.codetogether.apis.structs;

public class ConnectionSetupResult {
    /**
     * driveMode is a bare int, and this class declares no constants for its values.
     */
    public int driveMode;
    public String ssoid;
    public String sessionId;
    public String userName;
    public boolean passwordProtected;
    public long sequenceNo;
    public String ide;
    public String pluginVersion;
    public String ideVersion;
    public String ideDetails;
    public boolean avRequested;
    public String oobId; 
    
    /**
     * use values from JoinCursorMode:
     *      0 - ask
     *      1 - shared
     *      2 - personal
     */
    public int cursorMode;
}
