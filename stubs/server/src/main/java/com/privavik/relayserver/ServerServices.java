// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the services the server answers itself — participants, presence (for participants), room_manager,
// edit_lock_manager, av_manager and port_forwarding_connection.
package com.privavik.relayserver;

import java.util.UUID;

import com.google.gson.JsonObject;

/**
 * Each method returns the JSON-RPC result (null for the void ones, which the callers still send with an id) or throws
 * for a method this server does not serve; the caller turns that into a JSON-RPC error. Only the order of parameters
 * counts: both sides name them loosely.
 */
final class ServerServices {

	private final RelaySession session;

	ServerServices(RelaySession session) {
		this.session = session;
	}

	/** A call from the host on one of its outbound channels ({@link ChannelNames#SERVED_FOR_HOST}). */
	Object hostCall(String service, JsonObject call) {
		String method = Json.str(call, "method");
		switch (service) {
		case "participants":
			return participants(method, call);
		case "room_manager":
			return roomManager(Rooms.HOST, method, call);
		case "edit_lock_manager":
			return editLockManager(method, call);
		case "av_manager":
			return session.meeting.call(Rooms.HOST, method, call);
		case "port_forwarding_connection":
			if ("getFwdConnectionID".equals(method)) {
				return session.fwdConnectionId(Rooms.HOST);
			}
			break;
		default:
			break;
		}
		throw unsupported(service, method);
	}

	/** A call from a participant on a channel the server serves (not relayed to the host). */
	Object participantCall(ParticipantSocket p, String channel, JsonObject call) {
		String method = Json.str(call, "method");
		switch (channel) {
		case "presence":
			return presence(p, method, call);
		case "room_manager":
			return roomManager(p.id(), method, call);
		case "av_manager":
			return session.meeting.call(p.id(), method, call);
		case "port_forwarding_connection":
			if ("getFwdConnectionID".equals(method)) {
				return session.fwdConnectionId(p.id(), Json.paramString(call, 0));
			}
			break;
		case "languages":
			// create(langId) → the id of the participant's LSP sub-channel; destroy(langId)
			return "create".equals(method) ? session.languageCreated() : null;
		default:
			break; // callback-only channels have no calls
		}
		throw unsupported(channel, method);
	}

	/** {@code IParticipants}: how the host tracks its participants and ends the session. */
	private Object participants(String method, JsonObject call) {
		switch (method) {
		case "getParticipants":
			return session.participantList();
		case "getNumberOfParticipant":
			return session.participantCount();
		case "registerParticipant":
			session.registerFromHost(Json.param(call, 0));
			return null;
		case "updateParticipantName":
			// the host sends (id, session, name)
			session.rename(Json.paramString(call, 0), nameBesideSession(call));
			return null;
		case "notifyAboutEnd":
			session.endedByHost();
			return null;
		case "grantControl":
		case "revokeControl":
			return null;
		default:
			throw unsupported("participants", method);
		}
	}

	/** {@code IClPresenceService}: the participant's presence. */
	private Object presence(ParticipantSocket p, String method, JsonObject call) {
		switch (method) {
		case "getParticipants":
			return session.participantList();
		case "registerParticipant":
			// (participant, room): a null room is the host's room (shared cursor), else the participant's own
			session.registerParticipant(p, Json.param(call, 0), Json.paramString(call, 1));
			return null;
		case "registerParticipantDetails":
			session.participantDetails(p, Json.param(call, 1));
			return null;
		case "updateParticipantName":
			// the participant sends (id, session, name); only its own name can change
			session.rename(p.id(), nameBesideSession(call));
			return null;
		default:
			throw unsupported("presence", method);
		}
	}

	/** {@code IRoomManager} / {@code IClRoomManager}: the same six calls on both sides. */
	private Object roomManager(String caller, String method, JsonObject call) {
		switch (method) {
		case "getRooms":
			return session.rooms.toJson();
		case "moveParticipantToRoom":
			session.moveToRoom(Json.paramString(call, 0), Json.paramString(call, 1));
			return null;
		case "updateRoomLocation":
			session.roomLocationChanged(Json.paramString(call, 0), Json.param(call, 1));
			return null;
		case "makeDriver":
			session.makeDriver(Json.paramString(call, 0), Json.paramString(call, 1), caller);
			return null;
		case "driverActive":
		case "inviteParticipant":
			return null;
		default:
			throw unsupported("room_manager", method);
		}
	}

	/**
	 * {@code IFileEditManager}: the host always gets control of a file (named by the MD5 of its URI) it asks for, and
	 * holds it until it releases that lock.
	 */
	private Object editLockManager(String method, JsonObject call) {
		switch (method) {
		case "forceControlForHost": {
			JsonObject lock = new JsonObject();
			lock.addProperty("id", UUID.randomUUID().toString());
			lock.addProperty("uri", Json.paramString(call, 0));
			lock.addProperty("controlledByParticipant", Rooms.HOST);
			lock.addProperty("sinceWhen", System.currentTimeMillis());
			session.editLocked(Json.paramString(call, 0), Json.str(lock, "id"));
			return lock;
		}
		case "releaseControl":
			session.editReleased(Json.paramString(call, 0), Json.paramString(call, 1));
			return null;
		default:
			throw unsupported("edit_lock_manager", method);
		}
	}

	/** Of (id, a, b) the one of a and b that is not the session id is the name. */
	private String nameBesideSession(JsonObject call) {
		String a = Json.paramString(call, 1);
		String b = Json.paramString(call, 2);
		String uuid = session.uuid();
		if (a != null && !a.equals(uuid)) {
			return a;
		}
		return b != null && !b.equals(uuid) ? b : null;
	}

	private static UnsupportedOperationException unsupported(String service, String method) {
		return new UnsupportedOperationException(service + "." + method + " is not served");
	}
}
