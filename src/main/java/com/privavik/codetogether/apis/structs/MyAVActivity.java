/*
 * Activity snapshot for one participant: message, connection and screen-sharing flags, and a count
 * of connected users.
 */
package com.privavik.codetogether.apis.structs;

public class MyAVActivity {
    public String activityMsg;
    public String participantId;
    public boolean connected;
    public boolean sharingScreen;
    public int connectedUsers;
}
