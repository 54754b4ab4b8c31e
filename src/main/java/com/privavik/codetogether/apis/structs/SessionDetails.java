package com.privavik.codetogether.apis.structs;

/**
 * Returns meta data on session.
 */
public class SessionDetails {
    /**
     * Values for the ide field.
     */
    public static final String ECLIPSE = "eclipse";
    public static final String INTELLIJ = "intellij";
    public static final String VSCODE = "vscode";
    public static final String UNKNOWN = "unknown";

    public String name;

    public boolean passwordProtected;

    public boolean error;

    public String ide;

    public String teamMode;
    
    public String onPremise;
    
    /**
     * @see SSOMode
     */
    public int ssoMode;

    /**
     * indicates if this is a team session
     */
    public boolean teamsSession;
    
    /**
     * host cursor mode, see JoinCursorMode
     */
    public int cursorMode = 0;
}
