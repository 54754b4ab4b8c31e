// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): the HTTP side of the one port — /ct-url, /ct-session-details, /ct-access and /<uuid>/payload.
package com.privavik.relayserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Long waits (the host deciding on a joiner, a download before its upload) suspend the response instead of holding a
 * worker thread.
 */
final class HttpEndpoints extends HttpHandler {

	private static final Logger LOG = Logger.getLogger(HttpEndpoints.class.getName());

	/** The joiner waits 70 s for {@code /ct-access}; the host's own dialog gives up after 60 s. */
	static final long ACCESS_WAIT_SECONDS = 68;
	static final long PAYLOAD_WAIT_SECONDS = 120;
	static final int JSON_BODY_LIMIT = 1 << 20;
	static final int PAYLOAD_BODY_LIMIT = 256 << 20;

	private static final Pattern PAYLOAD = Pattern.compile("^/([^/]+)/payload$");
	private static final String JSON = "application/json";
	private static final String START = "/ct/session/v1/start/";
	private static final String TEAM_CONNECTION = "/ct/session/v1/team/connection";

	private final Sessions sessions;

	HttpEndpoints(Sessions sessions) {
		this.sessions = sessions;
	}

	@Override
	public void service(Request request, Response response) throws Exception {
		String path = request.getRequestURI();
		boolean post = Method.POST.equals(request.getMethod());
		boolean get = Method.GET.equals(request.getMethod());
		Matcher payload = PAYLOAD.matcher(path == null ? "" : path);
		if ("/ct-url".equals(path) && get) {
			// direct mode: the session sockets are on this same port
			send(response, 200, JSON, "{}");
		} else if (path != null && path.startsWith(START) && get) {
			start(path.substring(START.length()).split("/"), response);
		} else if (TEAM_CONNECTION.equals(path) && post) {
			// The locator's teams address: the /teams socket is on this same port
			send(response, 200, JSON,
					"{\"host\":\"127.0.0.1\",\"port\":" + request.getLocalPort() + ",\"secure\":false}");
		} else if ("/ct-session-details".equals(path) && post) {
			sessionDetails(request, response);
		} else if ("/ct-access".equals(path) && post) {
			access(request, response);
		} else if (payload.matches() && post) {
			upload(payload.group(1), request, response);
		} else if (payload.matches() && get) {
			download(payload.group(1), request, response);
		} else {
			send(response, 404, "text/plain", "not found");
		}
	}

	/**
	 * The locator's start {@code <uuid>/<version>/jetbrains}: the sockets are on this port; a newer client
	 * version (set by a test) is announced, as required ({@code UPDATE_CLIENT}) or optional ({@code newVersion}).
	 */
	private void start(String[] uuidVersion, Response response) throws IOException {
		String newer = sessions.newerClient;
		boolean update = newer != null && uuidVersion.length > 1 && !newer.equals(uuidVersion[1]);
		JsonObject answer = new JsonObject();
		answer.addProperty("state", update && sessions.updateRequired ? "UPDATE_CLIENT" : "AVAILABLE");
		answer.addProperty("host", "127.0.0.1");
		answer.addProperty("port", response.getRequest().getLocalPort());
		answer.addProperty("newVersion", update);
		if (update) {
			answer.add("update", Json.parse("{\"version\":\"" + newer + "\",\"notes\":[]}"));
		}
		send(response, 200, JSON, answer.toString());
	}

	/** {@code {"uuid"}} → {@code SessionDetails}. */
	private void sessionDetails(Request request, Response response) throws IOException {
		JsonObject body = Json.parse(new String(read(request, JSON_BODY_LIMIT), StandardCharsets.UTF_8));
		RelaySession session = sessions.find(Json.str(body, "uuid"));
		if (session == null) {
			send(response, 404, JSON, "{\"error\":true}");
			return;
		}
		send(response, 200, JSON, session.sessionDetails().toString());
	}

	/**
	 * {@code AuthorizeJoinRequest{uuid, payload}} → the host's {@code authorizeJoin(payload)} →
	 * {@code AuthorizeJoinResult}; no session or no host gives −1 ("Session Expired"), no answer in time 3.
	 */
	private void access(Request request, Response response) throws IOException {
		JsonObject body = Json.parse(new String(read(request, JSON_BODY_LIMIT), StandardCharsets.UTF_8));
		RelaySession session = sessions.find(Json.str(body, "uuid"));
		String payload = Json.str(body, "payload");
		if (session == null || payload == null) {
			send(response, 200, JSON, "{\"result\":-1}");
			return;
		}
		CompletableFuture<JsonElement> answer = session.authorizeJoin(payload)
				.orTimeout(ACCESS_WAIT_SECONDS, TimeUnit.SECONDS);
		response.suspend();
		answer.whenComplete((result, failure) -> {
			String json;
			if (failure == null && result != null && result.isJsonObject()) {
				json = result.toString();
			} else if (failure instanceof TimeoutException || failure != null && failure.getCause() instanceof TimeoutException) {
				json = "{\"result\":3}";
			} else {
				json = failure == null ? "{\"result\":1}" : "{\"result\":-1}";
			}
			send(response, 200, JSON, json);
		});
	}

	/** The host's upload, stored by {@code payloadId}. */
	private void upload(String uuid, Request request, Response response) throws IOException {
		String payloadId = request.getParameter("payloadId");
		if (sessions.find(uuid) == null || payloadId == null) {
			send(response, 404, "text/plain", "no such session");
			return;
		}
		sessions.payloads.put(uuid, payloadId, read(request, PAYLOAD_BODY_LIMIT));
		send(response, 200, "text/plain", "");
	}

	/** The participant's download, held until the upload is there. */
	private void download(String uuid, Request request, Response response) {
		String payloadId = request.getParameter("payloadId");
		if (sessions.find(uuid) == null || payloadId == null) {
			send(response, 404, "text/plain", "no such session");
			return;
		}
		CompletableFuture<byte[]> body = sessions.payloads.get(uuid, payloadId).copy()
				.orTimeout(PAYLOAD_WAIT_SECONDS, TimeUnit.SECONDS);
		response.suspend();
		body.whenComplete((bytes, failure) -> {
			if (failure == null) {
				send(response, 200, "application/octet-stream", bytes);
			} else {
				send(response, 404, "text/plain", "no such payload");
			}
		});
	}

	/** The request body; a declared length is read exactly (a client asking to upgrade to HTTP/2 gets no end-of-body). */
	private static byte[] read(Request request, int limit) throws IOException {
		long declared = request.getContentLengthLong();
		if (declared > limit) {
			throw new IOException("request body too large");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		try (InputStream in = request.getInputStream()) {
			int n;
			while ((declared < 0 || out.size() < declared)
					&& (n = in.read(buffer, 0, declared < 0 ? buffer.length
							: (int) Math.min(buffer.length, declared - out.size()))) != -1) {
				out.write(buffer, 0, n);
				if (out.size() > limit) {
					throw new IOException("request body too large");
				}
			}
		}
		return out.toByteArray();
	}

	private static void send(Response response, int status, String type, String body) {
		send(response, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(Response response, int status, String type, byte[] body) {
		try {
			response.setStatus(status);
			response.setContentType(type);
			response.setContentLength(body.length);
			OutputStream out = response.getOutputStream();
			out.write(body);
			out.flush();
		} catch (IOException | RuntimeException e) {
			LOG.log(Level.FINE, "could not answer", e);
		} finally {
			if (response.isSuspended()) {
				response.resume();
			}
		}
	}
}
