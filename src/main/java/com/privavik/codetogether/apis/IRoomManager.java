package com.privavik.codetogether.apis;

import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.comms.IOutboundAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Outbound room API; only getRooms waits for an answer, the other calls are fire-and-forget.
 */
public interface IRoomManager extends IOutboundAPI {
	
	public CompletableFuture<Room[]> getRooms();

	public void inviteParticipant(String uid, String roomID, String inviterName);
	
	public void moveParticipantToRoom(String uid, String roomID);
	
	public void updateRoomLocation(String roomID, RoomLocation location);
	
	/**
	 * Reports that the user is still driving, along with how many milliseconds to keep the drive.
	 */
	public void driverActive(String roomID, String userUID, int maintainInMS);
	
	public void makeDriver(String roomID, String userUID);
	
}
