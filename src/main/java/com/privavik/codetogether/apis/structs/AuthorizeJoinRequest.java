/*
 * Carries a join-authorization request as three public string fields, with no behavior of its own.
 */
package com.privavik.codetogether.apis.structs;

public class AuthorizeJoinRequest {
    public String uuid;
    public String payload;
    public String authData;
}
