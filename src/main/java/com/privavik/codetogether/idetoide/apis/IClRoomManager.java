package com.privavik.codetogether.idetoide.apis;

import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.idetoide.comms.IClOutboundAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Client side room manage service that manages the rooms: moving participants
 * between rooms, updating room locations and driver states.
 * 
 */
public interface IClRoomManager extends IClOutboundAPI {
	/**
	 * Asks the remote side, while IClRoomService.getKnownRooms returns the local copy.
	 */
	public CompletableFuture<Room[]> getRooms();

	public void inviteParticipant(String sessionId, String participantId, String roomId);

	public void moveParticipantToRoom(String participantId, String roomId);

	public void updateRoomLocation(String roomId, RoomLocation location);

	/**
	 * maintainInMS says for how many milliseconds to keep the participant driving.
	 */
	public void driverActive(String roomId, String participantId, int maintainInMS);

	public void makeDriver(String roomId, String participantId);
}
