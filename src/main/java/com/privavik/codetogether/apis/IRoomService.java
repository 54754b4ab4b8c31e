/*
 * Receives room-change and location events and answers room lookups, either asynchronously through
 * getRooms or synchronously through getKnownRooms, getRoomByID and getHostRoom. It also takes host
 * actions such as driving and moving to rooms. Three nested listener interfaces, each with an
 * add/remove pair, carry room changes outward. Services binds it to RoomService as
 * room_broadcaster, while the matching outbound IRoomManager is registered as room_manager.
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.apis.structs.RoomsChangedEvent;
import com.privavik.codetogether.comms.IIncomingAPI;
import com.privavik.codetogether.services.EditingService;
import com.privavik.eclipse.lsp4j.Range;

import java.util.concurrent.CompletableFuture;

public interface IRoomService extends IIncomingAPI {
	
	public void roomsChanged(RoomsChangedEvent event);
	
	public void roomLocationChanged(String roomID, RoomLocation location);

	public void participantInviteSent(String inviterName, String roomID,
			String guestName);

	/**
	 * Returns a future, unlike getKnownRooms, which hands back an array directly.
	 */
	public CompletableFuture<Room[]> getRooms();

	public Room[] getKnownRooms();

	public Room getRoomByID(String uid);

	public Room getHostRoom();

	public void codeAlone();

	public void makeDriver(String roomID, String userUID);
	
	public void addRoomsChangedListener(IRoomsChangedListener listener);

	public void removeRoomsChangedListener(IRoomsChangedListener listener);
	
	public void addRoomLocationListener(IRoomLocationListener listener);

	public void removeRoomLocationListener(IRoomLocationListener listener);

	public void addReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener);

	public void removeReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener);
	
	/**
	 * With dirty set, the location is sent as having unsaved changes.
	 */
	public void confirmHostRoomLocation(String uri, int middleLine, Range range, boolean dirty);
	
	/**
	 * Takes only a duration in milliseconds, whereas IRoomManager.driverActive also needs a room
	 * ID and a user ID.
	 */
	public void emitStillDriving(int maintainInMS);
	
	public void moveHostToRoom(Room room);
	
	public void moveEveryoneToRoom(Room room);

	/**
	 * TODO consider moving this one out of this interface
	 * since it is not related to room service.
	 */
	public void hookEditing(EditingService editService);
	
	public static interface IReceivedOwnLocationListener {
		public void receivedOwnLocation(Room toRoom);
	}
	
	public static interface IRoomsChangedListener {
		public void roomsChanged(Room[] rooms);
	}
	
	public static interface IRoomLocationListener {
		public void roomLocationChanged(Room room);
	}

}
