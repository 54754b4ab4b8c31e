/*
 * Supplies the room and presence data that the editor-enhancer logic in the superclass works from,
 * using the room and presence service clients. The constructor registers for room changes and
 * forwards the local participant's own location updates to the pseudo-alone manager. Any
 * participant change fetches the rooms and re-runs roomsChanged with forceRefresh set.
 */
package com.privavik.codetogether.ui.visuals;

import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.idetoide.apis.IClPresenceServiceClient;
import com.privavik.codetogether.idetoide.apis.IClRoomService;

import java.util.Arrays;

import javax.swing.JPanel;

public class ClEditorEnhancerManager extends AbstractEditorEnhancerManager
		implements IClRoomService.IClRoomsChangedListener {
    private final IClRoomService roomService;
    private final IClPresenceServiceClient presenceService;

	public ClEditorEnhancerManager(PseudoAloneManager pseudoAloneManager, IClPresenceServiceClient presenceService, IClRoomService roomService, String participantId, JPanel mainEditorsPanel) {
		super(pseudoAloneManager, participantId, mainEditorsPanel, pseudoAloneManager.canDrive());
		this.presenceService = presenceService;
		this.roomService = roomService;
		
        roomService.addRoomsChangedListener(this);
        roomService.addReceivedOwnLocationUpdate(r -> pseudoAloneManager.receivedRoomChangeFromMe(r));
        presenceService.addParticipantsListener(p -> {
        	roomService.getRooms().thenAccept(rooms -> {
        		this.forceRefresh = true;
        		this.roomsChanged(rooms);
        	});
        });
	}

    @Override protected Room[] getRooms() {
        return roomService.getKnownRooms();
    }
    
    @Override protected Room getMyRoom() {
    	return roomService.getMyRoom();
    }
    
    @Override protected String getParticipantName(String id) {
    	Participant part = presenceService.getParticipantByID(id);
    	if (part != null) 
    		return part.name;
    	return null;
    }

    @Override protected boolean hasOtherParticipants() {
    	// Others are considered present only when at least two participants are listed.
    	return presenceService.getParticipants().length > 1;
    }
    
    @Override protected void codeAlone() {
    	roomService.codeAlone();
    }
    
    /**
     * Among rooms the local participant is not in, picks the one with most participants, with the
     * first found winning ties; a room containing the host of equal size wins instead, e.g. sizes
     * 3 and 3 with host gives the host room, 4 and 3 with host gives the 4.
     */
    @Override protected void joinOthers() {
    	roomService.getRooms().thenAccept(rooms -> {
    		Room bestRoom = null;
    		Room hostRoom = null;
    		for (Room next : rooms) {
    			if (Arrays.asList(next.participants).indexOf(participantId) < 0) {
    				if (bestRoom == null || next.participants.length > bestRoom.participants.length)
    					bestRoom = next;
    				if (next.containsHost())
    					hostRoom = next;
    			}
    		}
    		Room join;
    		if (hostRoom != null && hostRoom.participants.length == bestRoom.participants.length)
    			join = hostRoom;
    		else
    			join = bestRoom;
    		roomService.moveParticipantToRoom(join);
    	});
    }
    
    @Override protected boolean canOthersDrive() { return true; }

    @Override protected void makeDriver(String roomID, String id) {
        roomService.makeDriver(roomID, id);
    }

}
