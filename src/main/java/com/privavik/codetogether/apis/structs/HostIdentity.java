/*
 * Host identity data: version, locator, token, OS and IDE strings, four session flags, and a
 * TeamMode value.
 */
package com.privavik.codetogether.apis.structs;

public class HostIdentity {

    public String version;
    public String locator;
    public String token;
    public String os;
    public String ide;
    public boolean onPremise;
    public boolean authenticated;
    public boolean teamSession;
    public boolean proSession;
    public TeamMode teamMode;
}
