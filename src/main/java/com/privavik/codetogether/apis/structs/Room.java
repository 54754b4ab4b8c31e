/*
 * Room holding participant ids and an optional RoomLocation; its helpers answer membership
 * questions and report who last drove.
 */
package com.privavik.codetogether.apis.structs;

public class Room {
    public String id;
    public String session;
    public String[] participants;
    public RoomLocation location;
    
    public boolean containsHost() {
        // Expects participants to be non-null with non-null entries. The literal "host" is
        // matched.
        for( String next: participants ) {
            if (next.equals("host")) {
                return true;
            }
        }
        return false;
    }
    
    public boolean containsLocation() {
        return location != null && location.location != null;
    }

    public String driver() {
        // Without a location this falls back to "host". With a location it returns lastDriver,
        // which may itself be null.
        return location != null ? location.lastDriver : "host";
    }
    
    public boolean contains(String participant) {
        for( String next: participants ) {
            if (next.equals(participant)) {
                return true;
            }
        }
        return false;
    }
}
