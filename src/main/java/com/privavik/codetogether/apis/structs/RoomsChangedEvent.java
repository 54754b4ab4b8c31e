/*
 * Carries an array of Room entries for a rooms-changed notification.
 */
package com.privavik.codetogether.apis.structs;

public class RoomsChangedEvent {
    public Room[] rooms;
}
