/*
 * Plain data holder with string fields only and no methods, so any field stays null unless a
 * caller sets it.
 */
package com.privavik.codetogether.apis.structs;

public class AuthorizeJoinRequestPayload {
    public String clientFingerprint;
    public String clientKey;
    public String participantId;
    public String participantName;
    public String code;
    public String extraData;
    public String sessionTeamKey;
    public String ssoName;
}
