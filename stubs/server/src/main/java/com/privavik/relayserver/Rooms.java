// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the rooms of one session — who is with whom, and where each room is looking.
package com.privavik.relayserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Room = {@code {id, session, participants[], location}}; the host is the member {@code "host"}. There is always a
 * room holding the host. A room's location is kept as the clients sent it (its file URI is encrypted by them).
 */
final class Rooms {

	static final String HOST = "host";

	private static final class Room {
		final String id;
		final List<String> members = new ArrayList<>();
		JsonObject location;

		Room(String id) {
			this.id = id;
		}
	}

	private final Map<String, Room> rooms = new LinkedHashMap<>();
	private String session;

	Rooms() {
		Room first = new Room("room-" + UUID.randomUUID().toString().substring(0, 8));
		first.members.add(HOST);
		rooms.put(first.id, first);
	}

	synchronized void setSession(String uuid) {
		this.session = uuid;
	}

	/**
	 * Puts a member in a room: the host's room when {@code roomId} is null; a new room is made for a new id, and a
	 * participant's new room names it its last driver (a location with no file yet).
	 */
	synchronized void place(String member, String roomId) {
		remove(member);
		Room target = roomId == null ? hostRoom() : rooms.get(roomId);
		if (target == null) {
			target = new Room(roomId);
			rooms.put(roomId, target);
			if (!HOST.equals(member)) {
				target.location = new JsonObject();
				target.location.addProperty("roomID", roomId);
				target.location.addProperty("lastDriver", member);
			}
		}
		target.members.add(member);
	}

	/** Moves a known member; returns false when nothing changed. */
	synchronized boolean move(String member, String roomId) {
		if (roomId == null) {
			return false;
		}
		Room current = roomOf(member);
		if (current != null && current.id.equals(roomId)) {
			return false;
		}
		place(member, roomId);
		return true;
	}

	/** Takes a member out of its room (an empty room goes); a room it drove is driven by the host, or whoever is left. */
	synchronized boolean remove(String member) {
		boolean removed = false;
		for (Room room : new ArrayList<>(rooms.values())) {
			if (room.members.remove(member)) {
				removed = true;
				if (room.members.isEmpty()) {
					rooms.remove(room.id);
				} else if (room.location != null && member.equals(Json.str(room.location, "lastDriver"))) {
					room.location.addProperty("lastDriver",
							room.members.contains(HOST) ? HOST : room.members.get(0));
				}
			}
		}
		return removed;
	}

	synchronized boolean setLocation(String roomId, JsonObject location) {
		Room room = rooms.get(roomId);
		if (room == null) {
			return false;
		}
		room.location = location;
		return true;
	}

	/** Makes a member the room's driver; returns false when it already was (so repeated calls stop here). */
	synchronized boolean setDriver(String roomId, String member) {
		Room room = rooms.get(roomId);
		if (room == null || member == null) {
			return false;
		}
		if (room.location != null && member.equals(Json.str(room.location, "lastDriver"))) {
			return false;
		}
		if (room.location == null) {
			if (HOST.equals(member)) {
				return false; // no location means the host drives
			}
			room.location = new JsonObject();
			room.location.addProperty("roomID", roomId);
		}
		room.location.addProperty("lastDriver", member);
		return true;
	}

	/** All rooms as the clients' Room[]. */
	synchronized JsonArray toJson() {
		JsonArray array = new JsonArray();
		for (Room room : rooms.values()) {
			JsonObject o = new JsonObject();
			o.addProperty("id", room.id);
			o.addProperty("session", session);
			JsonArray members = new JsonArray();
			room.members.forEach(members::add);
			o.add("participants", members);
			if (room.location != null) {
				o.add("location", room.location.deepCopy());
			}
			array.add(o);
		}
		return array;
	}

	/** The {@code RoomsChangedEvent} the clients' {@code roomsChanged} takes. */
	synchronized JsonElement changedEvent() {
		JsonObject event = new JsonObject();
		event.add("rooms", toJson());
		return event;
	}

	private Room hostRoom() {
		Room room = roomOf(HOST);
		if (room == null) {
			room = rooms.values().stream().findFirst().orElse(null);
			if (room == null) {
				room = new Room("room-" + UUID.randomUUID().toString().substring(0, 8));
				rooms.put(room.id, room);
			}
		}
		return room;
	}

	private Room roomOf(String member) {
		for (Room room : rooms.values()) {
			if (room.members.contains(member)) {
				return room;
			}
		}
		return null;
	}
}
