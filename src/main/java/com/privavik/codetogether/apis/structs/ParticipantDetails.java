/*
 * Four strings describing a participant's IDE, IDE version, plugin version and IDE details.
 */
package com.privavik.codetogether.apis.structs;

public class ParticipantDetails {
    public String ide;
    public String pluginVersion;
    public String ideVersion;
    public String ideDetails;
}
