/*
 * Location state for a room: location string, locationMD5, last driver, middle line, selection and
 * dirty flag, with value equality and a field-by-field copy.
 */
package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Range;

import java.util.Objects;

public class RoomLocation {
    public String roomID;
    public String location;
	public String locationMD5;
    public String lastDriver;
    public int middleLine;
    public Range selection;
    public boolean dirty;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoomLocation)) {
            return false;
        }
        RoomLocation r = (RoomLocation)obj;
        // Equality leaves out locationMD5, so two locations that differ only in that field compare
        // equal. Every other field is compared null-safely.
        return Objects.equals(roomID, r.roomID) &&
                Objects.equals(lastDriver, r.lastDriver) &&
                Objects.equals(location, r.location) &&
                Objects.equals(selection, r.selection) &&
                Objects.equals(middleLine, r.middleLine) &&
                dirty == r.dirty
            ;
    }


    /**
     * Shallow copy of all seven fields. The selection Range is the same reference, so mutating it
     * affects both objects. rl must be non-null.
     */
    public static RoomLocation copy(RoomLocation rl) {
    	RoomLocation rlCopy = new RoomLocation();
    	rlCopy.dirty = rl.dirty;
    	rlCopy.lastDriver = rl.lastDriver;
    	rlCopy.location = rl.location;
    	rlCopy.locationMD5 = rl.locationMD5;
    	rlCopy.middleLine = rl.middleLine;
    	rlCopy.roomID = rl.roomID;
    	rlCopy.selection = rl.selection;
    	
    	return rlCopy;
    }
 }
