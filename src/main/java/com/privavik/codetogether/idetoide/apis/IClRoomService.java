/*
 * Client-side room handling: it receives room and location change events, answers room lookups,
 * and reports this participant's editor location and driving state. Three nested listener
 * interfaces, each with an add/remove pair, let other code react to changes in the room list, to a
 * room's location changing, and to the participant's own location arriving.
 */
package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.apis.structs.RoomsChangedEvent;
import com.privavik.codetogether.idetoide.comms.IClIncomingAPI;
import com.privavik.codetogether.idetoide.services.ClEditingEventsHandler;
import com.privavik.eclipse.lsp4j.Range;

import java.util.concurrent.CompletableFuture;

public interface IClRoomService extends IClIncomingAPI {

	public interface IClRoomLocationListener {
		public void roomLocationChanged(Room newRoom);
	}
	
	public interface IReceivedOwnLocationListener {
		public void receivedOwnLocation(Room myRoom);
	}
	
	public interface IClRoomsChangedListener {
		public void roomsChanged(Room[] rooms);
	}

	/**
	 * Takes the whole RoomsChangedEvent, while IClRoomsChangedListener receives a plain Room
	 * array.
	 */
	public void roomsChanged(RoomsChangedEvent event);

	public void roomLocationChanged(String roomId, RoomLocation location);

	public void participantInviteSent(String participantName, String inviteSecret, String roomId);

	public CompletableFuture<Room[]> getRooms();

	/**
	 * Returns the rooms directly, whereas getRooms returns a CompletableFuture.
	 */
	public Room[] getKnownRooms();

	public Room getRoomByID( String id );
	
	public Room getMyRoom();

	public boolean isMyRoom( Room room );
	
	public void hookEditing(ClEditingEventsHandler handler);
	
	/**
	 * middleLine, range and dirty describe the editor state that is sent to the room.
	 */
	public void updateParticipantRoomLocation( String uri, int middleLine, Range range, boolean dirty );

	/**
	 * Reports that this participant is still driving, and for how many milliseconds to keep the drive.
	 */
	public void emitStillDriving(int maintainInMS);

	public void codeAlone();

	public void makeDriver(String roomId, String participantId);

	public void addRoomsChangedListener(IClRoomsChangedListener listener);

	public void removeRoomsChangedListener(IClRoomsChangedListener listener);
	
	public void addRoomLocationListener(IClRoomLocationListener listener);

	public void removeRoomLocationListener(IClRoomLocationListener listener);

	public void addReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener);

	public void removeReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener);

	/**
	 * Takes a Room object, whereas IClRoomManager.moveParticipantToRoom takes participant and room
	 * id strings.
	 */
	public void moveParticipantToRoom(Room room);

	public void moveEveryoneToRoom(Room room);
}
