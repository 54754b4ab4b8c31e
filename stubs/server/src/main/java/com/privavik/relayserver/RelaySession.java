// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): one shared session — its host socket, its participants, and the channels relayed between them.
package com.privavik.relayserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The server never holds a key: it reads only the clear JSON-RPC of named channels (whose file URIs the clients
 * encrypt) and routes generic channels, which are encrypted whole, by their envelope.
 *
 * <p>Host channels: the host opens one channel per outbound service it uses (events for the participants, or services
 * the server answers); the server opens on the host the incoming services it calls itself ({@code session},
 * {@code presence}, {@code room_broadcaster}, …) and one more host channel for each channel a participant opens on a
 * host service — JSON-RPC ids are counted per caller, so callers never share a host channel. Channel ids the server
 * picks stay clear of the host's own (which count from 1000).
 *
 * <p>All state is guarded by this object.
 */
final class RelaySession {

	private static final Logger LOG = Logger.getLogger(RelaySession.class.getName());

	/** How long a dropped host may take to come back on {@code /remote/v2/host} (it gives up after about 120 s). */
	static final long HOST_RECONNECT_GRACE_MILLIS = 130_000;
	/** The host's part of the setup: its channels open about 100 ms after it answers setupConnection. */
	static final long SETUP_DELAY_MILLIS = 200;
	/** Frames kept for a host that is away; more than this and the session ends. */
	static final int HOST_BACKLOG_LIMIT = 20_000;

	/** {@code SessionState} values the participant's {@code sessionStateChanged(int)} takes. */
	static final int STATE_ENDED = 1;
	static final int STATE_HOST_RECONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private static final class HostChannel {
		final int id;
		final String service;
		boolean ready;
		final List<String> waiting = new ArrayList<>();

		HostChannel(int id, String service) {
			this.id = id;
			this.service = service;
		}
	}

	/** A host channel opened for one participant's channel. */
	private static final class Route {
		final ParticipantSocket participant;
		final int participantChannel;
		final String participantName;
		final String hostService;
		/** The JSON-RPC id of the participant's joinSession call on the session channel. */
		JsonElement joinRequest;

		Route(ParticipantSocket participant, int participantChannel, String participantName, String hostService) {
			this.participant = participant;
			this.participantChannel = participantChannel;
			this.participantName = participantName;
			this.hostService = hostService;
		}
	}

	private final Sessions sessions;
	private final ServerServices services = new ServerServices(this);
	/** Edit locks the host holds: the MD5 of a file's URI to the lock's id. */
	private final Map<String, String> editLocks = new HashMap<>();
	final Rooms rooms = new Rooms();
	final Meeting meeting = new Meeting(this);

	private HostSocket host;
	private long hostAwaySince;
	private String uuid;
	/** The host's {@code ConnectionSetupResult}. */
	private JsonObject setup;
	/** The host is signed in (its {@code identifyHost} said authenticated). */
	private boolean registered;
	private long startedAt;
	private final Set<Integer> warned = new HashSet<>();
	private boolean ended;

	private int nextHostChannel = 1;
	private int nextRequest;
	private final Map<String, HostChannel> own = new HashMap<>();
	private final Map<Integer, HostChannel> ownById = new HashMap<>();
	/** Channels the host opened: id → its service name. */
	private final Map<Integer, String> hostOpened = new HashMap<>();
	private final Map<Integer, Route> routes = new HashMap<>();
	private final Map<String, CompletableFuture<JsonElement>> pending = new HashMap<>();
	private final List<String> hostBacklog = new ArrayList<>();

	/** Bound participant sockets by participant id. */
	private final Map<String, ParticipantSocket> participants = new LinkedHashMap<>();
	/** Participants that registered ({@code presence.registerParticipant}), as {@code Participant} objects. */
	private final Map<String, JsonObject> registeredParticipants = new LinkedHashMap<>();
	private final Map<String, JsonObject> participantDetails = new HashMap<>();
	/** Participants that left, for a host that comes back: it may have missed their removal. */
	private final Set<String> departed = new HashSet<>();
	/** Search ids handed to participants → who asked. */
	private final Map<Integer, String> searches = new HashMap<>();
	private int nextSearch = 1;
	private int nextLanguage = 1;
	/** Port-forwarding connection ids handed out, by member ("host" or a participant id). */
	private final Map<String, String> fwdConnectionIds = new HashMap<>();
	private final Map<String, String> fwdTokens = new HashMap<>();

	RelaySession(Sessions sessions) {
		this.sessions = sessions;
	}

	synchronized String uuid() {
		return uuid;
	}

	// ---------------------------------------------------------------- host socket

	synchronized void hostConnected(HostSocket socket) {
		host = socket;
		sessions.timer.schedule(this::startSetup, SETUP_DELAY_MILLIS, TimeUnit.MILLISECONDS);
	}

	/** Open the host's session service, ask for its setup, then open the services the server calls. */
	private void startSetup() {
		CompletableFuture<JsonElement> result;
		synchronized (this) {
			if (ended) {
				return;
			}
			openOwn("session");
			result = callHost("session", "setupConnection");
		}
		result.whenComplete(this::setupAnswered);
	}

	private void setupAnswered(JsonElement result, Throwable failure) {
		synchronized (this) {
			if (ended) {
				return;
			}
			String sessionId = result != null && result.isJsonObject() ? Json.str(result.getAsJsonObject(), "sessionId")
					: null;
			if (failure != null || sessionId == null) {
				LOG.log(Level.WARNING, "the host did not answer setupConnection", failure);
				end("the host did not set the session up", false);
				return;
			}
			setup = result.getAsJsonObject();
			uuid = sessionId;
			rooms.setSession(uuid);
			startedAt = System.currentTimeMillis();
			sessions.register(uuid, this);
			meeting.enabled.complete(Json.bool(setup, "avRequested"));
			for (String service : ChannelNames.OPENED_ON_HOST) {
				openOwn(service);
			}
		}
		// a signed-in host (HostIdentity: authenticated, with its account token) gets the registered limits;
		// until it says so, and whenever it does not, the anonymous ones apply
		callHost("session", "identifyHost").thenAccept(identity -> {
			JsonObject id = identity != null && identity.isJsonObject() ? identity.getAsJsonObject() : null;
			String token = Json.str(id, "token");
			if (Json.bool(id, "authenticated") && token != null && !token.isBlank()) {
				synchronized (this) {
					registered = true;
				}
			}
		});
	}

	/** A host came back on {@code /remote/v2/host}; false when this session cannot take it. */
	synchronized boolean hostReconnected(HostSocket socket) {
		if (ended || uuid == null) {
			return false;
		}
		HostSocket old = host;
		host = socket;
		if (old != null && old != socket) {
			old.close();
		}
		List<String> backlog = new ArrayList<>(hostBacklog);
		hostBacklog.clear();
		backlog.forEach(socket::send);
		// frames sent on a socket that was already gone (the host had not closed it) are lost: the host learns who
		// is there and who left, and the rooms, again
		notifyHost("presence", "participantsChanged", participantList(), Json.params(departed.toArray()));
		notifyHost("room_broadcaster", "roomsChanged", rooms.changedEvent());
		forEachJoined(p -> p.call("presence", "sessionStateChanged", STATE_CONNECTED));
		return true;
	}

	synchronized void hostClosed(HostSocket socket) {
		if (host != socket || ended) {
			return;
		}
		host = null;
		if (uuid == null) {
			end("the host left before setting the session up", false);
			return;
		}
		hostAwaySince = System.currentTimeMillis();
		forEachJoined(p -> p.call("presence", "sessionStateChanged", STATE_HOST_RECONNECTING));
	}

	synchronized void onHostFrame(HostSocket socket, JsonObject frame) {
		if (socket != host || ended) {
			return;
		}
		String kind = Json.str(frame, "kind");
		Integer id = Json.integer(frame, "id");
		if (kind == null || id == null) {
			return;
		}
		String path = Json.str(frame, "path");
		boolean generic = Json.bool(frame, "generic");
		switch (kind) {
		case "open":
			if (generic) {
				// the host completes a generic channel only once it holds its generic services: open them first
				sendToHost(Json.open(allocHostChannel(), Json.GENERIC_PATH, true));
				sendToHost(Json.ready(id, path, true));
			} else {
				hostOpened.put(id, Json.tail(path));
				sendToHost(Json.ready(id, path, false));
			}
			break;
		case "ready":
			if (!generic) {
				hostChannelReady(id);
			}
			break;
		case "close":
			hostOpened.remove(id);
			break;
		case "data":
			if (generic) {
				genericFromHost(frame);
			} else {
				dataFromHost(id, Json.str(frame, "content"));
			}
			break;
		default:
			break;
		}
	}

	private void hostChannelReady(int id) {
		HostChannel channel = ownById.get(id);
		if (channel != null && !channel.ready) {
			channel.ready = true;
			channel.waiting.forEach(this::sendToHost);
			channel.waiting.clear();
			return;
		}
		Route route = routes.get(id);
		if (route != null) {
			route.participant.send(Json.ready(route.participantChannel, "/services/" + route.participantName, false));
		}
	}

	private void dataFromHost(int id, String content) {
		if (content == null) {
			return;
		}
		HostChannel channel = ownById.get(id);
		if (channel != null) {
			answerFromHost(channel, Json.parse(content));
			return;
		}
		Route route = routes.get(id);
		if (route != null) {
			replyToParticipant(route, content);
			return;
		}
		String service = hostOpened.get(id);
		JsonObject call = Json.parse(content);
		if (service == null || call == null || !call.has("method")) {
			return;
		}
		JsonElement requestId = call.get("id");
		if (ChannelNames.SERVED_FOR_HOST.contains(service)) {
			answer(requestId, () -> services.hostCall(service, call),
					reply -> sendToHost(Json.data(id, "/services/" + service, reply)));
		} else if (ChannelNames.HOST_EVENTS.containsKey(service)) {
			relayHostEvent(service, call);
		} else if (requestId != null && !requestId.isJsonNull()) {
			sendToHost(Json.data(id, "/services/" + service, Json.result(requestId, null)));
		}
	}

	private void answerFromHost(HostChannel channel, JsonObject reply) {
		if (reply == null || !reply.has("id") || reply.has("method")) {
			return;
		}
		CompletableFuture<JsonElement> waiting = pending.remove(channel.id + ":" + reply.get("id").getAsString());
		if (waiting == null) {
			return;
		}
		if (reply.has("error")) {
			JsonElement error = reply.get("error");
			String message = error.isJsonObject() ? Json.str(error.getAsJsonObject(), "message") : error.toString();
			waiting.completeExceptionally(new IllegalStateException(message));
		} else {
			waiting.complete(reply.get("result"));
		}
	}

	/** A host event, bridged to each joined participant's callback channel. */
	private void relayHostEvent(String service, JsonObject call) {
		String target = ChannelNames.HOST_EVENTS.get(service);
		JsonObject event = ChannelNames.toParticipantEvent(service, call);
		if ("search_in_workspace_events".equals(service)) {
			JsonElement first = Json.param(call, 0);
			Integer searchId = first != null && first.isJsonPrimitive() ? first.getAsInt() : null;
			String asker = searches.get(searchId);
			if ("onDone".equals(Json.str(call, "method"))) {
				searches.remove(searchId);
			}
			ParticipantSocket p = asker == null ? null : participants.get(asker);
			if (p != null && p.joined) {
				p.call(target, event);
			}
			return;
		}
		forEachJoined(p -> p.call(target, event));
	}

	/** Generic frames: a reply names the participant that asked; anything from "host" goes to everyone. */
	private void genericFromHost(JsonObject frame) {
		String to = Json.str(frame, "participant");
		if (to != null && !Rooms.HOST.equals(to)) {
			ParticipantSocket p = participants.get(to);
			if (p != null && p.joined) {
				p.sendGeneric(frame);
			}
		} else {
			forEachJoined(p -> p.sendGeneric(frame));
		}
	}

	private void replyToParticipant(Route route, String content) {
		ParticipantSocket p = route.participant;
		if (route.joinRequest != null) {
			JsonObject reply = Json.parse(content);
			if (reply != null && route.joinRequest.equals(reply.get("id"))) {
				route.joinRequest = null;
				JsonElement result = reply.get("result");
				Integer code = result != null && result.isJsonObject() ? Json.integer(result.getAsJsonObject(), "result")
						: null;
				p.joining = false;
				p.joined = code != null && code == 0;
			}
		}
		p.sendData(route.participantChannel, route.participantName, content);
	}

	// ---------------------------------------------------------------- calls to the host

	private int allocHostChannel() {
		int id = nextHostChannel++;
		if (nextHostChannel == 1000) {
			nextHostChannel = 1_000_000; // the host counts its own channels from 1000
		}
		return id;
	}

	private void openOwn(String service) {
		if (own.containsKey(service)) {
			return;
		}
		HostChannel channel = new HostChannel(allocHostChannel(), service);
		own.put(service, channel);
		ownById.put(channel.id, channel);
		sendToHost(Json.open(channel.id, "/services/" + service, false));
	}

	private void sendOnOwn(String service, String content) {
		HostChannel channel = own.get(service);
		if (channel == null) {
			return;
		}
		String frame = Json.data(channel.id, "/services/" + service, content);
		if (channel.ready) {
			sendToHost(frame);
		} else {
			channel.waiting.add(frame);
		}
	}

	synchronized CompletableFuture<JsonElement> callHost(String service, String method, Object... params) {
		CompletableFuture<JsonElement> result = new CompletableFuture<>();
		HostChannel channel = own.get(service);
		if (channel == null || ended) {
			result.completeExceptionally(new IllegalStateException("no host channel " + service));
			return result;
		}
		int id = nextRequest++;
		pending.put(channel.id + ":" + id, result);
		sendOnOwn(service, Json.request(id, method, Json.params(params)));
		return result;
	}

	/** A call the host does not answer (no JSON-RPC id). */
	synchronized void notifyHost(String service, String method, Object... params) {
		sendOnOwn(service, Json.request(null, method, Json.params(params)));
	}

	private void sendToHost(String frame) {
		if (host != null) {
			host.send(frame);
		} else if (!ended) {
			hostBacklog.add(frame);
			if (hostBacklog.size() > HOST_BACKLOG_LIMIT) {
				end("too much waiting for the host", false);
			}
		}
	}

	/** The joiner's encrypted payload to the host's {@code session.authorizeJoin}; completes with its result. */
	synchronized CompletableFuture<JsonElement> authorizeJoin(String payload) {
		if (ended || host == null || uuid == null) {
			return CompletableFuture.failedFuture(new IllegalStateException("no host"));
		}
		return callHost("session", "authorizeJoin", payload);
	}

	/** What a joiner learns before authorising. */
	synchronized JsonObject sessionDetails() {
		JsonObject details = new JsonObject();
		details.addProperty("name", hostName());
		details.addProperty("passwordProtected", setup == null || !setup.has("passwordProtected")
				|| Json.bool(setup, "passwordProtected"));
		String ide = Json.str(setup, "ide");
		details.addProperty("ide", ide == null ? "intellij" : ide);
		Integer cursorMode = Json.integer(setup, "cursorMode");
		details.addProperty("cursorMode", cursorMode == null ? 0 : cursorMode);
		details.addProperty("error", false);
		return details;
	}

	// ---------------------------------------------------------------- participant sockets

	synchronized boolean participantConnected(ParticipantSocket socket) {
		if (ended) {
			return false;
		}
		ParticipantSocket old = participants.put(socket.id(), socket);
		if (old != null && old != socket) {
			old.close();
		}
		return true;
	}

	synchronized void participantClosed(ParticipantSocket socket) {
		String id = socket.id();
		if (participants.get(id) != socket) {
			return;
		}
		participants.remove(id);
		meeting.left(id);
		routes.values().removeIf(route -> route.participant == socket);
		searches.values().removeIf(id::equals);
		fwdConnectionIds.remove(id);
		participantDetails.remove(id);
		boolean known = registeredParticipants.remove(id) != null;
		boolean inRoom = rooms.remove(id);
		if (ended || !(known || socket.joined)) {
			return;
		}
		// The host and the others learn that the participant left
		departed.add(id);
		notifyHost("presence", "participantsChanged", new JsonArray(), Json.params(id));
		forEachJoined(p -> p.call("presence", "participantsChanged", new JsonArray(), Json.params(id)));
		if (inRoom) {
			broadcastRooms();
		}
	}

	synchronized void onParticipantFrame(ParticipantSocket p, JsonObject frame) {
		if (ended || participants.get(p.id()) != p) {
			return;
		}
		String kind = Json.str(frame, "kind");
		Integer id = Json.integer(frame, "id");
		if (kind == null || id == null) {
			return;
		}
		String path = Json.str(frame, "path");
		boolean generic = Json.bool(frame, "generic");
		switch (kind) {
		case "open":
			if (generic) {
				p.genericChannel = id;
				// as on the host side: the participant needs its generic services before the ready
				p.send(Json.open(id, Json.GENERIC_PATH, true));
				p.send(Json.ready(id, Json.GENERIC_PATH, true));
			} else {
				participantOpened(p, id, path);
			}
			break;
		case "close":
			p.channels.remove(id);
			Integer hostChannel = p.hostChannels.remove(id);
			if (hostChannel != null) {
				routes.remove(hostChannel); // the host keeps its side: closing would dispose a shared service
			}
			break;
		case "data":
			if (generic) {
				genericFromParticipant(p, frame);
			} else {
				dataFromParticipant(p, id, Json.str(frame, "content"));
			}
			break;
		default:
			break;
		}
	}

	private void participantOpened(ParticipantSocket p, int id, String path) {
		String name = Json.tail(path);
		p.channels.put(id, name);
		if (path != null && path.startsWith("/services/languages/")) {
			p.languageChannels.add(id);
		}
		String hostService = ("/services/" + name).equals(path) ? ChannelNames.RELAYED_TO_HOST.get(name) : null;
		if (hostService == null) {
			p.send(Json.ready(id, path, false)); // served here, or callbacks only
			return;
		}
		int hostChannel = allocHostChannel();
		routes.put(hostChannel, new Route(p, id, name, hostService));
		p.hostChannels.put(id, hostChannel);
		sendToHost(Json.open(hostChannel, "/services/" + hostService, false)); // ready once the host is
	}

	private void genericFromParticipant(ParticipantSocket p, JsonObject frame) {
		String service = Json.str(frame, "service");
		if (service == null || service.endsWith("_events") || !p.joined) {
			return; // replies to the host's events are not waited for
		}
		JsonObject copy = frame.deepCopy();
		java.util.function.UnaryOperator<String> other = sessions.otherHostServices.get(service);
		if (other != null) {
			copy.addProperty("participant", Rooms.HOST);
			copy.addProperty("content", other.apply(Json.str(frame, "content")));
			p.sendGeneric(copy);
			return;
		}
		copy.addProperty("participant", p.id());
		copy.addProperty("session", uuid);
		sendToHost(copy.toString());
	}

	/** A generic event (content as the other host IDE encrypted it) to every joined participant. */
	void genericEvent(String service, String content) {
		JsonObject frame = Json.parse(Json.data(0, Json.GENERIC_PATH, content));
		frame.addProperty("generic", true);
		frame.addProperty("service", service);
		frame.addProperty("participant", Rooms.HOST);
		frame.addProperty("session", uuid);
		forEachJoined(p -> p.sendGeneric(frame));
	}

	private void dataFromParticipant(ParticipantSocket p, int id, String content) {
		String name = p.channels.get(id);
		JsonObject call = content == null ? null : Json.parse(content);
		if (name == null || call == null || !call.has("method")) {
			return; // a reply to a callback: nobody waits for it
		}
		JsonElement requestId = call.get("id");
		boolean answerable = requestId != null && !requestId.isJsonNull();
		String method = Json.str(call, "method");
		Integer hostChannel = p.hostChannels.get(id);
		Route route = hostChannel == null ? null : routes.get(hostChannel);
		if (route != null && "session".equals(route.hostService) && "joinSession".equals(method)) {
			if (guestPlacesTaken(p) >= FreePlan.guests(registered)) {
				JsonObject refusal = new JsonObject();
				refusal.addProperty("result", FreePlan.MAX_CLIENTS);
				refusal.addProperty("maxReason",
						registered ? FreePlan.MAX_REASON_REGISTERED : FreePlan.MAX_REASON_ANONYMOUS);
				if (answerable) {
					p.sendData(id, name, Json.result(requestId, refusal));
				}
				return;
			}
			p.joining = true;
			route.joinRequest = requestId;
			sendToHost(Json.data(hostChannel, "/services/session", content));
			return;
		}
		if (!p.joined) {
			if (answerable) {
				p.sendData(id, name, Json.error(requestId, "java.lang.IllegalStateException: not joined"));
			}
			return;
		}
		if (p.languageChannels.contains(id)) {
			languageFromParticipant(p, id, name, call);
			return;
		}
		if (route != null) {
			if ("editing".equals(route.hostService) && "patch".equals(method)) {
				patchToOthers(p, call);
			} else if ("search_in_workspace".equals(route.hostService) && "search".equals(method)) {
				searchOnHost(p, id, name, hostChannel, call);
				return;
			}
			sendToHost(Json.data(hostChannel, "/services/" + route.hostService, content));
			return;
		}
		answer(requestId, () -> services.participantCall(p, name, call), reply -> p.sendData(id, name, reply));
	}

	/** A served call's reply, sent once its answer is known (a future: {@code isEnabled} waits for the setup). */
	private void answer(JsonElement requestId, Supplier<Object> call, Consumer<String> send) {
		CompletableFuture<?> answer;
		try {
			Object result = call.get();
			answer = result instanceof CompletableFuture ? (CompletableFuture<?>) result
					: CompletableFuture.completedFuture(result);
		} catch (RuntimeException e) {
			answer = CompletableFuture.failedFuture(e);
		}
		if (requestId != null && !requestId.isJsonNull()) {
			answer.whenComplete((result, e) -> {
				synchronized (this) {
					send.accept(e == null ? Json.result(requestId, result) : Json.error(requestId, e.toString()));
				}
			});
		}
	}

	/** {@code languages.create}: the participant's LSP goes to the host's {@code language_server} on the server's channel. */
	synchronized String languageCreated() {
		openOwn("language_server");
		return String.valueOf(nextLanguage++);
	}

	/**
	 * An LSP message of a participant as the host's {@code handleRequest(uri, message)}: params {@code [session,
	 * encrypted]} become the encrypted string, a command's {@code [params, null]} its params. The host's answer (the
	 * serialized LSP response, empty for a notification) goes back on the participant's sub-channel.
	 */
	private void languageFromParticipant(ParticipantSocket p, int id, String name, JsonObject message) {
		JsonElement params = message.get("params");
		if (params != null && params.isJsonArray() && params.getAsJsonArray().size() == 2) {
			JsonArray array = params.getAsJsonArray();
			message.add("params", array.get(1).isJsonNull() ? array.get(0) : array.get(1));
		}
		callHost("language_server", "handleRequest", uuid, message.toString()).thenAccept(answer -> {
			if (answer != null && answer.isJsonPrimitive() && !answer.getAsString().isEmpty()) {
				p.sendData(id, name, answer.getAsString());
			}
		});
	}

	/** Guests joined or joining, other than this one. */
	private int guestPlacesTaken(ParticipantSocket asking) {
		int taken = 0;
		for (ParticipantSocket p : participants.values()) {
			if (p != asking && (p.joined || p.joining)) {
				taken++;
			}
		}
		return taken;
	}

	/** The host does not echo a participant's edit: the other participants get it as {@code patched}. */
	private void patchToOthers(ParticipantSocket author, JsonObject patch) {
		JsonObject event = new JsonObject();
		event.addProperty("jsonrpc", "2.0");
		event.addProperty("method", "patched");
		if (patch.has("params")) {
			event.add("params", patch.get("params").deepCopy());
		}
		forEachJoined(p -> {
			if (p != author) {
				p.call("editing_events", event);
			}
		});
	}

	/** The participant's {@code search(query, paths, options) → id} on the host's {@code search(query, filters, id, options)}. */
	private void searchOnHost(ParticipantSocket p, int channel, String name, int hostChannel, JsonObject call) {
		int searchId = nextSearch++;
		searches.put(searchId, p.id());
		String hostCall = Json.request(null, "search",
				Json.params(Json.param(call, 0), Json.param(call, 1), searchId, Json.param(call, 2)));
		sendToHost(Json.data(hostChannel, "/services/search_in_workspace", hostCall));
		JsonElement requestId = call.get("id");
		if (requestId != null && !requestId.isJsonNull()) {
			p.sendData(channel, name, Json.result(requestId, new JsonPrimitive(searchId)));
		}
	}

	// ---------------------------------------------------------------- what the server-side services change

	/** The host as the participants list it. */
	private JsonObject hostEntry() {
		JsonObject host = new JsonObject();
		host.addProperty("id", Rooms.HOST);
		host.addProperty("session", uuid);
		host.addProperty("name", hostName());
		host.addProperty("control", false);
		return host;
	}

	private String hostName() {
		String name = Json.str(setup, "userName");
		return name == null ? "Host" : name;
	}

	/** The host, then the registered participants: both sides list everyone, themselves included. */
	synchronized JsonArray participantList() {
		JsonArray list = new JsonArray();
		list.add(hostEntry());
		registeredParticipants.values().forEach(p -> list.add(p.deepCopy()));
		return list;
	}

	synchronized int participantCount() {
		return registeredParticipants.size();
	}

	/** A participant registers — it is placed in a room and everyone learns of it. */
	synchronized void registerParticipant(ParticipantSocket p, JsonElement given, String roomId) {
		JsonObject participant = given != null && given.isJsonObject() ? given.getAsJsonObject().deepCopy()
				: new JsonObject();
		participant.addProperty("id", p.id());
		participant.addProperty("session", uuid);
		if (Json.str(participant, "name") == null) {
			participant.addProperty("name", "Guest");
		}
		registeredParticipants.put(p.id(), participant);
		rooms.place(p.id(), roomId);
		participantsChanged(participant);
		broadcastRooms();
	}

	synchronized void participantDetails(ParticipantSocket p, JsonElement details) {
		if (details != null && details.isJsonObject()) {
			participantDetails.put(p.id(), details.getAsJsonObject());
		}
	}

	/** The host registering a participant object itself (its own entry is "host"). */
	synchronized void registerFromHost(JsonElement given) {
		if (given == null || !given.isJsonObject()) {
			return;
		}
		JsonObject participant = given.getAsJsonObject();
		String id = Json.str(participant, "id");
		String name = Json.str(participant, "name");
		if (Rooms.HOST.equals(id)) {
			rename(Rooms.HOST, name);
		} else if (id != null && registeredParticipants.containsKey(id)) {
			JsonObject copy = participant.deepCopy();
			copy.addProperty("session", uuid);
			if (name == null) {
				copy.addProperty("name", Json.str(registeredParticipants.get(id), "name"));
			}
			registeredParticipants.put(id, copy);
			participantsChanged(copy);
		}
	}

	synchronized void rename(String id, String name) {
		if (id == null || name == null) {
			return;
		}
		if (Rooms.HOST.equals(id)) {
			if (setup != null) {
				setup.addProperty("userName", name);
				JsonObject host = hostEntry();
				forEachJoined(p -> p.call("presence", "participantsChanged", Json.params(host), new JsonArray()));
			}
			return;
		}
		JsonObject participant = registeredParticipants.get(id);
		if (participant != null) {
			participant.addProperty("name", name);
			participantsChanged(participant);
		}
	}

	private void participantsChanged(JsonObject participant) {
		notifyHost("presence", "participantsChanged", Json.params(participant), new JsonArray());
		forEachJoined(p -> p.call("presence", "participantsChanged", Json.params(participant), new JsonArray()));
	}

	/** Every member gets the whole room list. */
	synchronized void broadcastRooms() {
		JsonElement event = rooms.changedEvent();
		notifyHost("room_broadcaster", "roomsChanged", event);
		forEachJoined(p -> p.call("room_broadcaster", "roomsChanged", event));
	}

	/** A room's new location, echoed to everyone (its sender too: the clients wait for the echo). */
	synchronized void roomLocationChanged(String roomId, JsonElement location) {
		if (roomId == null || !rooms.setLocation(roomId,
				location != null && location.isJsonObject() ? location.getAsJsonObject().deepCopy() : null)) {
			return;
		}
		notifyHost("room_broadcaster", "roomLocationChanged", roomId, location);
		forEachJoined(p -> p.call("room_broadcaster", "roomLocationChanged", roomId, location));
	}

	/**
	 * A new driver: the other members apply it ({@code makeDriver} answers back once; the repeat stops here), and
	 * everyone gets the rooms, since a client only moves the driver of a room that already has a location.
	 */
	synchronized void makeDriver(String roomId, String driver, String from) {
		if (!rooms.setDriver(roomId, driver)) {
			return;
		}
		if (!Rooms.HOST.equals(from)) {
			notifyHost("room_broadcaster", "makeDriver", roomId, driver);
		}
		forEachJoined(p -> {
			if (!p.id().equals(from)) {
				p.call("room_broadcaster", "makeDriver", roomId, driver);
			}
		});
		broadcastRooms();
	}

	synchronized void moveToRoom(String member, String roomId) {
		if (member != null && (Rooms.HOST.equals(member) || registeredParticipants.containsKey(member))
				&& rooms.move(member, roomId)) {
			broadcastRooms();
		}
	}

	/** The host, or a joined participant. */
	synchronized boolean isMember(String member) {
		ParticipantSocket p = participants.get(member);
		return Rooms.HOST.equals(member) ? host != null : p != null && p.joined;
	}

	/** An audio/video callback to one member: the host's {@code av_events}, a participant's {@code av_manager}. */
	synchronized void avEvent(String member, String method, Object... params) {
		ParticipantSocket p = participants.get(member);
		if (Rooms.HOST.equals(member)) {
			notifyHost("av_events", method, params);
		} else if (p != null && p.joined) {
			p.call("av_manager", method, params);
		}
	}

	/** A member's meeting activity, to the other side: the host's to every participant, a participant's to the host. */
	synchronized void avActivity(String from, String activity) {
		if (Rooms.HOST.equals(from)) {
			forEachJoined(p -> p.call("av_manager", "onActivity", activity));
		} else {
			notifyHost("av_events", "onActivity", activity);
		}
	}

	/** A file's edit lock (by the MD5 of its URI) given to the host. */
	synchronized void editLocked(String uriMD5, String lockId) {
		editLocks.put(uriMD5, lockId);
	}

	/** The host releases that lock, if it still holds the file. */
	synchronized void editReleased(String uriMD5, String lockId) {
		editLocks.remove(uriMD5, lockId);
	}

	synchronized boolean isEditLocked(String uriMD5) {
		return editLocks.containsKey(uriMD5);
	}

	synchronized String fwdConnectionId(String member) {
		String id = fwdConnectionIds.computeIfAbsent(member, m -> UUID.randomUUID().toString().replace("-", ""));
		sessions.fwdIds.put(id, this);
		return id;
	}

	/** A participant's {@code getFwdConnectionID(token)}: the token its {@code /fwd} handshake is checked with. */
	synchronized String fwdConnectionId(String member, String token) {
		String id = fwdConnectionId(member);
		fwdTokens.put(id, token == null ? "" : token);
		return id;
	}

	/** The host's {@code allowFwdConnectionFrom(token)} for the participant holding this connection id. */
	synchronized CompletableFuture<JsonElement> allowFwd(String id) {
		openOwn("port_forwarding_connection_events");
		return callHost("port_forwarding_connection_events", "allowFwdConnectionFrom", fwdTokens.get(id));
	}

	/** The network to the host and the participants drops: their sockets go silent both ways. */
	synchronized void cutOff() {
		if (host != null) {
			host.cutOff();
		}
		participants.values().forEach(ParticipantSocket::cutOff);
	}

	/** {@code participants.notifyAboutEnd}: the host ends its session. */
	synchronized void endedByHost() {
		end("the host ended the session", false);
	}

	// ---------------------------------------------------------------- time, end

	synchronized void tick(long now) {
		if (ended) {
			return;
		}
		if (uuid == null) {
			return;
		}
		if (host == null && now - hostAwaySince > HOST_RECONNECT_GRACE_MILLIS) {
			end("the host did not come back", false);
			return;
		}
		long left = FreePlan.limitSeconds(registered) - (now - startedAt) / 1000;
		if (left <= 0) {
			timeLimitReached();
			return;
		}
		Integer warning = null;
		for (int threshold : FreePlan.WARNINGS) {
			if (left <= threshold && warned.add(threshold)) {
				warning = threshold;
			}
		}
		if (warning != null) {
			String text = FreePlan.warningText(registered);
			String limit = FreePlan.limitName(registered);
			int secondsLeft = (int) left;
			notifyHost("presence", "timeLimitWarningV2", text, secondsLeft, limit);
			forEachJoined(p -> p.call("presence", "timeLimitWarningV2", text, secondsLeft, limit));
		}
	}

	/** The free plan's limit: both sides get the limit dialog, the host its expiry, and the session ends. */
	private void timeLimitReached() {
		String method = FreePlan.limitReachedMethod(registered);
		notifyHost("presence", method);
		notifyHost("presence", "sessionExpired");
		forEachJoined(p -> p.call("presence", method));
		end("the free plan's time limit", true);
	}

	/**
	 * Ends the session: the participants are told (unless the time-limit dialog already told them), sockets close a
	 * moment later, nothing more is relayed.
	 */
	synchronized void end(String reason, boolean toldByTimeLimit) {
		if (ended) {
			return;
		}
		LOG.fine(() -> "session " + uuid + " ends: " + reason);
		if (!toldByTimeLimit) {
			forEachJoined(p -> p.call("presence", "sessionStateChanged", STATE_ENDED));
		}
		ended = true;
		meeting.ended();
		sessions.remove(this);
		for (Iterator<CompletableFuture<JsonElement>> it = pending.values().iterator(); it.hasNext();) {
			it.next().completeExceptionally(new IllegalStateException("session ended"));
			it.remove();
		}
		List<ParticipantSocket> toClose = new ArrayList<>(participants.values());
		HostSocket hostToClose = host;
		sessions.timer.schedule(() -> {
			toClose.forEach(ParticipantSocket::close);
			if (hostToClose != null && hostToClose.isOpen()) {
				hostToClose.close();
			}
		}, 3, TimeUnit.SECONDS);
	}

	private interface ParticipantAction {
		void run(ParticipantSocket p);
	}

	private void forEachJoined(ParticipantAction action) {
		for (ParticipantSocket p : new ArrayList<>(participants.values())) {
			if (p.joined) {
				action.run(p);
			}
		}
	}
}
