/*
 * Tracks the services registered to teams by sending and receiving "service" JSON messages over a
 * TeamConnection. loadedServices completes once, on the first subscribe response, with a mutable
 * list. After that, local register and unsubscribe calls and incoming registered, unregistered and
 * later subscribe messages all change that same list in place, and listeners are then given it.
 * subscribeToTeams sets servicesFuture, and the next subscribe response completes it; such a
 * response is ignored while no subscribe is pending. Service data travels encrypted with the
 * team's encryptor from the connection's key manager.
 */
package com.privavik.codetogether.ui.teams.services;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.ui.teams.comms.TeamConnection;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.ui.teams.model.TeamIDE;
import com.privavik.codetogether.ui.teams.model.TeamService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class TeamServiceManager implements TeamConnection.IOnMessageListener {

	/**
	 * Sent as the "action" value through name(), so the constant names are the wire strings.
	 */
	private enum ServiceRequests {
		register, unregister, subscribe, unsubscribe
	}

	/**
	 * Parsed with valueOf; an unknown action throws IllegalArgumentException, which
	 * messageReceived catches and logs.
	 */
	private enum ServiceResponses {
		registered, unregistered, subscribeResponse
	}

	private TeamConnection connection;
	/**
	 * Completed once, with the list instance that every later update changes.
	 */
	private CompletableFuture<List<TeamService>> loadedServices = new CompletableFuture<>();
	/**
	 * Non-null only while a subscribe awaits its response; calling subscribeToTeams again first
	 * replaces it, and the response completes only the newest future.
	 */
	private CompletableFuture<Void> servicesFuture;
	private List<TeamServiceListener> listeners = new ArrayList<>();

	public TeamServiceManager(TeamConnection connection) {
		this.connection = connection;
		connection.addOnMessageListener(this);
	}

	public void processLicensing(String userId) {
		JsonObject request = new JsonObject();
		request.addProperty("type", "license");
		request.addProperty("userId", userId);
		// No reply to this request is handled in this class.
		connection.sendMessage(request.toString());
	}

	public synchronized CompletableFuture<Void> subscribeToTeams(TeamID... teamIDs) {
		servicesFuture = new CompletableFuture<>();
		JsonObject request = new JsonObject();
		request.addProperty("type", "service");
		request.addProperty("action", ServiceRequests.subscribe.name());
		JsonArray teams = new JsonArray();
		for (TeamID next : teamIDs) {
			// Sent as plain team id strings; no team ids yields an empty array.
			teams.add(next.teamId);
		}
		request.add("teamIds", teams);
		connection.sendMessage(request.toString());
		return servicesFuture;
	}

	public synchronized void unsubscribeTeams(TeamID... teamIDs) {
		JsonObject request = new JsonObject();
		request.addProperty("type", "service");
		request.addProperty("action", ServiceRequests.unsubscribe.name());
		JsonArray teams = new JsonArray();
		for (TeamID next : teamIDs) {
			teams.add(next.teamId);
		}
		request.add("teamIds", teams);
		connection.sendMessage(request.toString());

		// thenAccept runs the callback at once if the services are already loaded, or later on the
		// thread that completes loadedServices.
		try {
			// Once the first subscribe response has arrived, removes every service of the
			// given teams from the shared list.
			loadedServices.thenAccept(services -> {
			Iterator<TeamService> iterator = services.iterator();
			while (iterator.hasNext()) {
				TeamService service = iterator.next();
				for (TeamID removedTeamID : teamIDs) {
					if (service.teamId.equals(removedTeamID.teamId)) {
						iterator.remove();
					}
				}
			}
			listeners.forEach(listener -> listener.servicesChanged(services));
			});
		} catch (Exception e) {
			CodeTogetherCore.log(e);
		}
	}

	public void registerService(TeamService teamService) {
		JsonObject request = new JsonObject();

		request.addProperty("type", "service");
		request.addProperty("action", ServiceRequests.register.name());
		request.addProperty("teamId", teamService.teamId);
		request.addProperty("serviceId", teamService.serviceId);
		String serviceJson = JsonUtil.toJson(teamService);
		// Encryption needs the team password; without it getTeamEncryptor throws before anything
		// is sent.
		String encryptedData = connection.getKeyManager().getTeamEncryptor(teamService).encrypt(serviceJson);
		request.addProperty("data", encryptedData);

		connection.sendMessage(request.toString());

		// Replaces the entry with the same serviceId, clientId and teamId, or appends if there is
		// none; break stops the loop right after removal, since the list has then changed.
		loadedServices.thenAccept(services -> {
			for (TeamService next : services) {
				if (next.serviceId.equals(teamService.serviceId) && next.clientId.equals(teamService.clientId)
						&& next.teamId.equals(teamService.teamId)) {
					services.remove(next);
					break;
				}
			}
			services.add(teamService);
			listeners.forEach(listener -> listener.servicesChanged(services));
		});

	}

	public void unregisterService(String serviceId) {

	}

	public CompletableFuture<List<TeamService>> getServices() {
		return this.loadedServices;
	}

	public void addServicesChangedListener(TeamServiceListener listener) {
		listeners.add(listener);
	}

	public void removeServicesChangedListener(TeamServiceListener listener) {
		listeners.remove(listener);
	}

	@Override
	public synchronized boolean messageReceived(JsonObject payload) {
		if (payload.has("type")) {
			if ("service".equals(payload.get("type").getAsString())) {
				try {
					ServiceResponses response = ServiceResponses.valueOf(payload.get("action").getAsString());
					switch (response) {
					case subscribeResponse: {
						// A subscribe response that arrives with no pending subscribe is dropped.
						if (servicesFuture != null) {
							// Before the first load this gives a new empty list; after it, the
							// shared list, so results from repeated subscribes add up.
							List<TeamService> services = loadedServices.getNow(new ArrayList<>());
							// Decoding into a separate list keeps the shared list unchanged if any
							// entry fails.
							List<TeamService> decoded = new ArrayList<>();
							try {
								JsonArray clients = payload.getAsJsonArray("data");
								for (JsonElement nextClient : clients) {
									JsonObject obj = nextClient.getAsJsonObject();
									String teamID = obj.get("teamId").getAsString();
									JsonArray teamServices = obj.getAsJsonArray("services");
									for (JsonElement nextService : teamServices) {
										JsonObject service = nextService.getAsJsonObject();
										decoded.add(decryptService(teamID, service.get("data").getAsString()));
									}
								}
							} catch (RuntimeException e) {
								// Fails and clears the pending future, then rethrows so the outer
								// catch logs the error.
								servicesFuture.completeExceptionally(e);
								servicesFuture = null;
								throw e;
							}
							services.addAll(decoded);
							// Only the first response completes loadedServices; later responses
							// just add to the same list.
							if (!loadedServices.isDone()) {
								loadedServices.complete(services);
							}
							servicesFuture.complete(null);
							servicesFuture = null;
							listeners.forEach(listener -> listener.servicesChanged(services));
						}
					}
						break;
					case registered: {
						// Registrations that arrive before the first subscribe response are
						// ignored.
						if (!loadedServices.isDone()) {
							break;
						}
						String teamId = payload.get("teamId").getAsString();
						String serviceId = payload.get("serviceId").getAsString();
						String clientId = payload.get("clientId").getAsString();
						List<TeamService> services = loadedServices.getNow(null);
						for (TeamService next : services) {
							if (next.serviceId.equals(serviceId) && next.clientId.equals(clientId)
									&& next.teamId.equals(teamId)) {
								services.remove(next);
								break;
							}
						}
						services.add(decryptService(teamId, payload.get("data").getAsString()));
						listeners.forEach(listener -> listener.servicesChanged(services));
					}
						break;
					case unregistered: {
						if (!loadedServices.isDone()) {
							break;
						}
						List<TeamService> services = loadedServices.getNow(null);
						if (services == null) {
							break;
						}
						boolean changed = false;
						String teamId = payload.get("teamId").getAsString();
						String serviceId = payload.get("serviceId").getAsString();
						String clientId = payload.get("clientId").getAsString();
						for (TeamService next : services) {
							if (next.serviceId.equals(serviceId) && next.clientId.equals(clientId)
									&& next.teamId.equals(teamId)) {
								services.remove(next);
								changed = true;
								break;
							}
						}
						// Listeners are notified only when a matching entry was actually removed.
						if (changed) {
							listeners.forEach(listener -> listener.servicesChanged(services));
						}
					}
						break;
					}
				} catch (Exception e) {
					CodeTogetherCore.log(e);
				}
				return true;
			}
		}
		return false;
	}

	private TeamService decryptService(String teamID, String asString) {
		// The team decryptor needs that team's password, so an unknown team throws
		// IllegalStateException here.
		String decrypted = connection.getKeyManager().getTeamDecryptor(new TeamID(teamID)).decrypt(asString);
		JsonObject object = JsonUtil.fromJson(decrypted).getAsJsonObject();
		// Only payloads with an "ideType" field are recognised, and they become TeamIDE; any other
		// payload throws.
		if (object.has("ideType")) {
			return JsonUtil.fromJson(decrypted, TeamIDE.class);
		}
		throw new IllegalStateException("Unknown service type: " + decrypted);
	}

}
