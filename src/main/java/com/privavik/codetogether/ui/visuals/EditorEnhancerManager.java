/*
 * Host-side binding of the editor enhancer to the room and presence services. Room data comes from
 * the room service, and participant names and counts come from the presence service. The
 * constructor registers this object for room changes and forwards the host's own location updates
 * to the pseudo-alone manager. Any participant change refetches the rooms and replays them through
 * roomsChanged with forceRefresh set.
 */
package com.privavik.codetogether.ui.visuals;

import com.privavik.codetogether.apis.IPresenceService;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.ui.SessionPermissions;

import java.util.Arrays;

import javax.swing.JPanel;

public class EditorEnhancerManager extends AbstractEditorEnhancerManager implements IRoomService.IRoomsChangedListener {
	private final IRoomService roomService;
	private final IPresenceService presenceService;
	private final Session session;
	
	public EditorEnhancerManager(PseudoAloneManager pseudoAloneManager, Session session, IPresenceService presenceService,
			IRoomService roomService, JPanel mainEditorsPane, boolean canGoAlone) {
		super(pseudoAloneManager, "host", mainEditorsPane, canGoAlone);
		this.session = session;
		this.presenceService = presenceService;
		this.roomService = roomService;
		
		roomService.addRoomsChangedListener(this);
		roomService.addReceivedOwnLocationUpdate(room -> pseudoAloneManager.receivedRoomChangeFromMe(room));
		
		// forceRefresh is set just before roomsChanged, so the flag is already in place for that
		// call.
		presenceService.addParticipantsListener(participants -> {
			this.roomService.getRooms().thenAccept(rooms -> {
				forceRefresh = true;
				roomsChanged(rooms);
			});
		});
	}

	@Override
	protected Room[] getRooms() {
		return roomService.getKnownRooms();
	}
	
	@Override
	protected Room getMyRoom() {
		return roomService.getHostRoom();
	}

	@Override
	protected String getParticipantName(String id) {
		Participant part = presenceService.getParticipantByID(id);
		if (part != null)
			return part.name;
		return null;
	}

	@Override
	protected boolean hasOtherParticipants() {
		// A list of one participant yields false.
		return presenceService.getParticipants().length > 1;
	}

	@Override
	protected void codeAlone() {
		roomService.codeAlone();
	}

	@Override
	protected void joinOthers() {
		roomService.getRooms().thenAccept(rooms -> {
			Room bestRoom = null;
			for (Room next : rooms) {
				// A room qualifies only if participantId is absent, and the larger room wins; ties
				// keep the earlier one. Example: A[p1,p2], B[me], C[p3,p4,p5] with
				// participantId=me picks C. If no room qualifies, null is passed to
				// moveHostToRoom.
				if (Arrays.asList(next.participants).indexOf(participantId) < 0 && (bestRoom == null || next.participants.length > bestRoom.participants.length))
					bestRoom = next;
			}
			roomService.moveHostToRoom(bestRoom);
		});
	}

	@Override
	protected boolean canOthersDrive() {
		// Every drive mode except HOST_ONLY lets others drive.
		return session.clientService.getConnection().getPermissions().drive() != SessionPermissions.DriveMode.HOST_ONLY;
	}

	@Override
	protected void makeDriver(String roomID, String id) {
		roomService.makeDriver(roomID, id);
	}
}
