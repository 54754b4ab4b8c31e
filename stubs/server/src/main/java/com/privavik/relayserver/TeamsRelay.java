// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the teams socket (/teams). It relays team traffic it cannot read: team members' service registrations and
// their messages, each stamped with the sender's client id. It refuses every licence request (free plan only) and
// can ask for single sign-on before the welcome.
package com.privavik.relayserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Shared by every /teams socket of one server. */
final class TeamsRelay {

	/** One team member's registered service: the encrypted blob the member published. */
	private static final class Registration {
		final String teamId;
		final String serviceId;
		final Member member;
		final String data;

		Registration(String teamId, String serviceId, Member member, String data) {
			this.teamId = teamId;
			this.serviceId = serviceId;
			this.member = member;
			this.data = data;
		}
	}

	/** One /teams socket: a client that said hello, and the teams it subscribed to. */
	final class Member implements SocketHandler {
		private final Peer peer;
		private volatile String clientId;
		private volatile boolean welcomed; // only the sign-on challenge may come before the welcome
		private final Set<String> teams = ConcurrentHashMap.newKeySet();

		Member(Peer peer) {
			this.peer = peer;
		}

		@Override
		public void onText(String text) {
			JsonObject message = JsonParser.parseString(text).getAsJsonObject();
			String type = string(message, "type");
			if ("hello".equals(type)) {
				clientId = string(message, "clientId");
				members.put(clientId, this);
				if (singleSignOn && !signedOn.contains(String.valueOf(string(message, "authData")))) {
					JsonObject sso = new JsonObject();
					sso.addProperty("type", "sso");
					sso.addProperty("urlPath", "/sso?data=/sso/login&client=" + clientId);
					peer.sendText(sso.toString());
				} else {
					welcome(null);
				}
			} else if (clientId == null) {
				peer.disconnect(); // hello comes first
			} else if ("license".equals(type)) {
				JsonObject data = new JsonObject();
				data.addProperty("license", true);
				data.addProperty("licenseState", "unlicensed");
				data.addProperty("message", FreePlan.LICENCE_REFUSAL);
				JsonObject alert = new JsonObject();
				alert.addProperty("type", "alert");
				alert.add("data", data);
				peer.sendText(alert.toString());
			} else if ("service".equals(type)) {
				service(message);
			} else if ("message".equals(type)) {
				relay(message);
			}
			// heartbeat needs no answer
		}

		void welcome(String authData) {
			welcomed = true;
			JsonObject welcome = new JsonObject();
			welcome.addProperty("type", "hello");
			welcome.addProperty("response", "welcome");
			if (authData != null) {
				welcome.addProperty("authData", authData);
			}
			peer.sendText(welcome.toString());
		}

		private void service(JsonObject message) {
			String action = string(message, "action");
			if ("subscribe".equals(action)) {
				List<String> teamIds = strings(message.get("teamIds"));
				teams.addAll(teamIds);
				JsonArray data = new JsonArray();
				for (String teamId : teamIds) {
					JsonArray services = new JsonArray();
					for (Registration registration : registrations.values()) {
						if (registration.teamId.equals(teamId) && registration.member != this) {
							JsonObject service = new JsonObject();
							service.addProperty("data", registration.data);
							services.add(service);
						}
					}
					JsonObject team = new JsonObject();
					team.addProperty("teamId", teamId);
					team.add("services", services);
					data.add(team);
				}
				JsonObject response = new JsonObject();
				response.addProperty("type", "service");
				response.addProperty("action", "subscribeResponse");
				response.add("data", data);
				peer.sendText(response.toString());
			} else if ("unsubscribe".equals(action)) {
				teams.removeAll(strings(message.get("teamIds")));
			} else if ("register".equals(action)) {
				Registration registration = new Registration(string(message, "teamId"), string(message, "serviceId"),
						this, string(message, "data"));
				registrations.put(key(registration.teamId, clientId, registration.serviceId), registration);
				toTeam(registration.teamId, this, serviceEvent("registered", registration));
			}
		}

		/** To one client (the stamped sender replaces the target) or to the rest of the team. */
		private void relay(JsonObject message) {
			String target = string(message, "clientId");
			String teamId = string(message, "teamId");
			message.addProperty("clientId", clientId);
			if (target != null) {
				Member member = members.get(target);
				if (member != null) {
					member.peer.sendText(message.toString());
				}
			} else if (teamId != null) {
				toTeam(teamId, this, message);
			}
		}

		@Override
		public void onClose() {
			if (clientId == null) {
				return;
			}
			members.remove(clientId, this);
			for (Registration registration : new ArrayList<>(registrations.values())) {
				if (registration.member == this) {
					registrations.remove(key(registration.teamId, clientId, registration.serviceId));
					toTeam(registration.teamId, this, serviceEvent("unregistered", registration));
				}
			}
		}

		@Override
		public void keepAlive() {
			if (!welcomed) {
				return;
			}
			JsonObject heartbeat = new JsonObject();
			heartbeat.addProperty("type", "heartbeat");
			peer.sendText(heartbeat.toString());
		}
	}

	private final Map<String, Member> members = new ConcurrentHashMap<>();
	private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
	private final Set<String> signedOn = ConcurrentHashMap.newKeySet();
	volatile boolean singleSignOn;

	/**
	 * The sign-on page opened for a client waiting at the challenge: signs the user in and welcomes the client with
	 * its sign-on data (base64 {@code {"userName","userId","data"}}), which later hellos bring back. False if no such
	 * client.
	 */
	boolean signOn(String clientId, String userName) {
		Member member = clientId == null ? null : members.get(clientId);
		if (member == null) {
			return false;
		}
		JsonObject user = new JsonObject();
		user.addProperty("userName", userName);
		user.addProperty("userId", userName.toLowerCase(java.util.Locale.ROOT).replaceAll("\\W", ""));
		user.addProperty("data", java.util.UUID.randomUUID().toString());
		String authData = java.util.Base64.getEncoder()
				.encodeToString(user.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		signedOn.add(authData);
		member.welcome(authData);
		return true;
	}

	SocketHandler connect(Peer peer) {
		return new Member(peer);
	}

	private void toTeam(String teamId, Member sender, JsonObject message) {
		String text = message.toString();
		for (Member member : members.values()) {
			if (member != sender && member.teams.contains(teamId)) {
				member.peer.sendText(text);
			}
		}
	}

	private static JsonObject serviceEvent(String action, Registration registration) {
		JsonObject event = new JsonObject();
		event.addProperty("type", "service");
		event.addProperty("action", action);
		event.addProperty("teamId", registration.teamId);
		event.addProperty("serviceId", registration.serviceId);
		event.addProperty("clientId", registration.member.clientId);
		if ("registered".equals(action)) {
			event.addProperty("data", registration.data);
		}
		return event;
	}

	private static String key(String teamId, String clientId, String serviceId) {
		return teamId + "\n" + clientId + "\n" + serviceId;
	}

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static List<String> strings(JsonElement array) {
		List<String> result = new ArrayList<>();
		if (array != null && array.isJsonArray()) {
			array.getAsJsonArray().forEach(e -> result.add(e.getAsString()));
		}
		return result;
	}
}
