// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the server's side of a session's audio/video meeting, av_manager. The meeting itself runs in a browser tab
// (camera, microphone, media) that is not rebuilt; its plain stand-in joins on /av-tab.
package com.privavik.relayserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;

/**
 * Each member's tab reaches this server on {@link #TAB_PATH}: its first frame {@code {"session","member"}} names whose
 * it is, after that every frame is a message for that member's IDE; the server tells the joined tabs how many members
 * are in the meeting ({@code {"kind":"users","connectedUsers":n}}). The messages are end-to-end encrypted between
 * the IDE and its tab (a key from the tab URL's part after the last colon, which never reaches the server). The
 * meeting is on when the host asked for it in its setup ({@code avRequested}): the client code ties it to no plan.
 * All state is guarded by the session.
 */
final class Meeting {

	static final String TAB_PATH = "/av-tab";

	private final RelaySession session;
	/** The host's {@code avRequested}, once its setup is known: {@code isEnabled} waits for it. */
	final CompletableFuture<Boolean> enabled = new CompletableFuture<>();
	/** The meeting the host started, or null. */
	private String started;
	private final Map<String, Peer> tabs = new HashMap<>();

	Meeting(RelaySession session) {
		this.session = session;
	}

	/** {@code av_manager} of a member: the host's {@code IHostBackendAVManager}, a participant's {@code IClBackendAVManager}. */
	Object call(String member, String method, JsonObject call) {
		switch (method) {
		case "isEnabled":
			return enabled;
		case "getMyURLForAVTab":
			// relative: the plug-in puts its server's base URL before it, and the tab's key after it
			return "/av/" + session.uuid() + "/" + member;
		case "sendMessageToAVTab": {
			Peer tab = tabs.get(member);
			if (tab != null) {
				tab.sendText(Json.paramString(call, 0));
			}
			return null;
		}
		case "sendActivity":
			session.avActivity(member, Json.paramString(call, 0));
			return null;
		case "startMeeting":
			started = Rooms.HOST.equals(member) ? Json.paramString(call, 0) : started;
			return null;
		case "endMeeting":
			if (Rooms.HOST.equals(member)) {
				ended();
			}
			return null;
		default:
			throw new UnsupportedOperationException("av_manager." + method + " is not served");
		}
	}

	/** The meeting is over (the host ended it, or the session): its tabs are closed. */
	void ended() {
		started = null;
		new ArrayList<>(tabs.values()).forEach(Peer::disconnect);
	}

	/** A participant left the session: its tab leaves the meeting (its IDE can no longer tell it to). */
	void left(String member) {
		Peer tab = tabs.get(member);
		if (tab != null) {
			tab.disconnect();
		}
	}

	/** A member's tab joins the started meeting: its IDE learns that its browser is connected. */
	private boolean tabJoined(String member, Peer tab) {
		synchronized (session) {
			if (started == null || !session.isMember(member)) {
				return false;
			}
			Peer old = tabs.put(member, tab);
			if (old != null) {
				old.disconnect();
			}
			session.avEvent(member, "onBrowserConnected");
			usersChanged();
			return true;
		}
	}

	private void fromTab(String member, Peer tab, String message) {
		synchronized (session) {
			if (tabs.get(member) == tab) {
				session.avEvent(member, "onMessageFromAVTab", message);
			}
		}
	}

	private void tabLeft(String member, Peer tab) {
		synchronized (session) {
			if (tabs.remove(member, tab)) {
				session.avEvent(member, "onBrowserDisconnected");
				usersChanged();
			}
		}
	}

	/** Tells each joined tab how many members are in the meeting now: a plain frame beside the keep-alives. */
	private void usersChanged() {
		JsonObject users = new JsonObject();
		users.addProperty("kind", "users");
		users.addProperty("connectedUsers", tabs.size());
		tabs.values().forEach(tab -> tab.sendText(users.toString()));
	}

	/** One tab's socket. */
	static final class Tab implements SocketHandler {
		private final Sessions sessions;
		private final Peer peer;
		private volatile Meeting meeting;
		private String member;

		Tab(Sessions sessions, Peer peer) {
			this.sessions = sessions;
			this.peer = peer;
		}

		@Override
		public void onText(String text) {
			if (meeting != null) {
				meeting.fromTab(member, peer, text);
				return;
			}
			JsonObject hello = Json.parse(text);
			RelaySession session = sessions.find(Json.str(hello, "session"));
			member = Json.str(hello, "member");
			if (session == null || member == null || !session.meeting.tabJoined(member, peer)) {
				peer.disconnect();
				return;
			}
			meeting = session.meeting;
		}

		@Override
		public void onClose() {
			if (meeting != null) {
				meeting.tabLeft(member, peer);
			}
		}

		@Override
		public void keepAlive() {
			peer.sendText(Json.ping());
		}
	}
}
