// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): which channel goes where, and the name differences between the host's and the participant's side.
package com.privavik.relayserver;

import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The host names channels with underscores and keeps separate event channels; the participant names two channels
 * with dashes and takes events as callbacks on the channel it calls. A few event methods differ in name or arity.
 */
final class ChannelNames {

	/** Participant channel → the host's incoming service its calls are relayed to (one host channel each). */
	static final Map<String, String> RELAYED_TO_HOST = Map.of(
			"session", "session",
			"filesystem", "filesystem",
			"editing", "editing",
			"completion", "completion",
			"search-in-workspace", "search_in_workspace",
			"fs-watcher", "fs_watcher",
			"console", "console");

	/** Host event channel → the participant channel whose callbacks receive it. */
	static final Map<String, String> HOST_EVENTS = Map.of(
			"editing_events", "editing_events",
			"marker_events", "marker_events",
			"console_events", "console_events",
			"filesystemclient", "filesystem",
			"fs_watcher_events", "fs-watcher",
			"search_in_workspace_events", "search-in-workspace");

	/** The host's outbound channels that the server answers itself. */
	static final Set<String> SERVED_FOR_HOST = Set.of(
			"participants", "room_manager", "edit_lock_manager", "av_manager", "port_forwarding_connection");

	/** The host's incoming services the server opens for its own calls once the session is set up. */
	static final String[] OPENED_ON_HOST = { "presence", "room_broadcaster", "editing", "filesystem",
			"edit_lock_broadcaster", "av_events" };

	private ChannelNames() {
	}

	/**
	 * A host event call as the participant's callback takes it, as a notification (no id, so no reply comes back).
	 */
	static JsonObject toParticipantEvent(String hostChannel, JsonObject call) {
		String method = Json.str(call, "method");
		JsonElement params = call.get("params");
		JsonArray args = params != null && params.isJsonArray() ? params.getAsJsonArray().deepCopy() : new JsonArray();
		if (params != null && !params.isJsonArray()) {
			args.add(params);
		}
		switch (hostChannel) {
		case "console_events":
			switch (method == null ? "" : method) {
			case "createConsole":
				method = "consoleCreated";
				break;
			case "consoleOutput":
				method = "consoleOutputReceived";
				break;
			case "closeConsole":
				method = "consoleClosed";
				break;
			case "terminateConsole":
				method = "consoleTerminated";
				break;
			case "clear":
				method = "consoleCleared";
				if (args.size() == 0) {
					args.add(JsonNull.INSTANCE);
				}
				break;
			default:
				break;
			}
			break;
		case "fs_watcher_events":
			if ("filesChanged".equals(method)) {
				method = "onDidFilesChanged";
			}
			break;
		case "editing_events":
			// the host says saved(file); the participant takes saved(uri, author)
			if ("saved".equals(method) && args.size() == 1) {
				args.add(new JsonPrimitive("host"));
			}
			break;
		default:
			break;
		}
		JsonObject out = new JsonObject();
		out.addProperty("jsonrpc", "2.0");
		out.addProperty("method", method);
		if (args.size() > 0) {
			out.add("params", args);
		}
		return out;
	}
}
