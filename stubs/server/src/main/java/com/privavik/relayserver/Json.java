// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the JSON shapes of the session sockets — the channel envelope and the JSON-RPC carried in its "content".
package com.privavik.relayserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Envelope: {@code {"kind":"open|ready|close|data","id":n,"path":"/services/<name>","generic":b,"content":"…"}};
 * generic envelopes also carry {@code participant}, {@code session} and {@code service}. The content of a named
 * channel is clear JSON-RPC (only file URIs in it are encrypted); the content of a generic channel is encrypted whole
 * and is routed without being read.
 */
final class Json {

	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	static final String GENERIC_PATH = "/services/generic";

	private Json() {
	}

	/** The object in a frame, or null when the text is not a JSON object. */
	static JsonObject parse(String text) {
		try {
			JsonElement element = JsonParser.parseString(text);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	static String str(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	static Integer integer(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		try {
			return e == null || e.isJsonNull() ? null : e.getAsInt();
		} catch (RuntimeException ex) {
			return null;
		}
	}

	static boolean bool(JsonObject o, String name) {
		JsonElement e = o == null ? null : o.get(name);
		try {
			return e != null && !e.isJsonNull() && e.getAsBoolean();
		} catch (RuntimeException ex) {
			return false;
		}
	}

	/** The last segment of a channel path: {@code /services/presence} gives {@code presence}. */
	static String tail(String path) {
		return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	static String open(int id, String path, boolean generic) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "open");
		o.addProperty("id", id);
		o.addProperty("path", path);
		o.addProperty("generic", generic);
		return o.toString();
	}

	static String ready(int id, String path, boolean generic) {
		JsonObject o = new JsonObject();
		o.addProperty("kind", "ready");
		o.addProperty("id", id);
		o.addProperty("path", path);
		o.addProperty("generic", generic);
		return o.toString();
	}

	static String data(int id, String path, String content) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("kind", "data");
		o.addProperty("path", path);
		o.addProperty("generic", false);
		o.addProperty("content", content);
		return o.toString();
	}

	static String ping() {
		return "{\"kind\":\"ping\"}";
	}

	/** A JSON-RPC request; a null id makes it a notification, which the callee does not answer. */
	static String request(Integer id, String method, JsonArray params) {
		JsonObject o = new JsonObject();
		if (id != null) {
			o.addProperty("id", id);
		}
		o.addProperty("jsonrpc", "2.0");
		o.addProperty("method", method);
		if (params != null && params.size() > 0) {
			o.add("params", params);
		}
		return o.toString();
	}

	static String result(JsonElement id, Object result) {
		JsonObject o = new JsonObject();
		o.addProperty("jsonrpc", "2.0");
		o.add("id", id);
		o.add("result", result == null ? JsonNull.INSTANCE
				: result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
		return o.toString();
	}

	static String error(JsonElement id, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("jsonrpc", "2.0");
		o.add("id", id);
		JsonObject error = new JsonObject();
		error.addProperty("code", 0);
		error.addProperty("message", message);
		o.add("error", error);
		return o.toString();
	}

	/** Parameters as a JSON array, each value turned into JSON (strings stay strings, null stays null). */
	static JsonArray params(Object... values) {
		JsonArray array = new JsonArray();
		for (Object value : values) {
			if (value == null) {
				array.add(JsonNull.INSTANCE);
			} else if (value instanceof JsonElement) {
				array.add((JsonElement) value);
			} else if (value instanceof String) {
				array.add(new JsonPrimitive((String) value));
			} else {
				array.add(GSON.toJsonTree(value));
			}
		}
		return array;
	}

	/** The i-th parameter of a request, or null. */
	static JsonElement param(JsonObject request, int i) {
		JsonElement params = request.get("params");
		if (params == null || !params.isJsonArray() || params.getAsJsonArray().size() <= i) {
			return i == 0 && params != null && !params.isJsonArray() ? params : null;
		}
		JsonElement e = params.getAsJsonArray().get(i);
		return e.isJsonNull() ? null : e;
	}

	static String paramString(JsonObject request, int i) {
		JsonElement e = param(request, i);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}
}
