// A small working replacement for the plug-in's collaboration server (not its code): its own tests, with a host-like
// and a participant-like client; the tests through the plug-in itself are elsewhere.
package com.privavik.relayserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

class ReplacementServerTest {

	private static final String SESSION = "S3ss10nUu1dForT3st1ngX";

	private ReplacementServer server;
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private final CompletableFuture<String> authorizePayload = new CompletableFuture<>();

	@BeforeEach
	void start() throws Exception {
		server = new ReplacementServer(0);
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	/** The host's answers to the server's own calls. */
	private Object hostAnswer(String method, JsonObject call) {
		switch (method) {
		case "setupConnection":
			JsonObject setup = new JsonObject();
			setup.addProperty("sessionId", SESSION);
			setup.addProperty("userName", "Hosting Hannah");
			setup.addProperty("passwordProtected", true);
			setup.addProperty("cursorMode", 1);
			return setup;
		case "identifyHost":
			return new JsonObject();
		case "authorizeJoin":
			authorizePayload.complete(Json.paramString(call, 0));
			JsonObject result = new JsonObject();
			result.addProperty("result", 0);
			result.addProperty("payload", "rsa-sealed-session-password");
			return result;
		default:
			return null;
		}
	}

	private TestSocket hostWithSession() throws Exception {
		TestSocket host = TestSocket.host(server.getBaseURL(), this::hostAnswer);
		long end = System.currentTimeMillis() + 10_000;
		while (sessionDetails().statusCode() != 200 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return host;
	}

	private HttpResponse<String> sessionDetails() throws Exception {
		return post("/ct-session-details", "{\"uuid\":\"" + SESSION + "\"}");
	}

	private HttpResponse<String> post(String path, String body) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(server.getBaseURL() + path))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void relaysBetweenHostAndParticipant() throws Exception {
		assertEquals("{}", http.send(HttpRequest.newBuilder(URI.create(server.getBaseURL() + "/ct-url")).build(),
				HttpResponse.BodyHandlers.ofString()).body());
		try (TestSocket host = hostWithSession();
				TestSocket guest = TestSocket.open(server.getBaseURL().replace("http:", "ws:") + "/services")) {
			assertTrue(sessionDetails().body().contains("Hosting Hannah"));
			host.send(Json.open(1000, "/services/editing_events", false));
			host.await(f -> "ready".equals(Json.str(f, "kind")) && f.get("id").getAsInt() == 1000);

			// the participant's session channel gets a host channel of its own; the join goes through
			String who = ",\"session\":\"" + SESSION + "\",\"participant\":\"guest-1\"";
			guest.send("{\"kind\":\"open\",\"id\":1000" + who + ",\"path\":\"/services/session\",\"generic\":false}");
			guest.send("{\"kind\":\"open\",\"id\":1001" + who + ",\"path\":\"/services/editing_events\",\"generic\":false}");
			guest.await(f -> "ready".equals(Json.str(f, "kind")) && f.get("id").getAsInt() == 1000);
			guest.send(Json.data(1000, "/services/session", Json.request(0, "joinSession", Json.params(SESSION, "Gus", "sig"))));
			JsonObject join = host.awaitCall("joinSession");
			assertEquals("Gus", Json.paramString(join, 1));
			JsonObject ok = new JsonObject();
			ok.addProperty("result", 0);
			host.send(Json.data(join.get("_channel").getAsInt(), "/services/session", Json.result(join.get("id"), ok)));
			assertEquals(0, guest.awaitCall(null).getAsJsonObject("result").get("result").getAsInt());

			// a host event reaches the joined participant's callback channel
			host.send(Json.data(1000, "/services/editing_events",
					Json.request(7, "patched", Json.params("file:///x", null, null, "12|enc", "host"))));
			JsonObject patched = guest.awaitCall("patched");
			assertEquals(1001, patched.get("_channel").getAsInt());
			assertEquals("12|enc", Json.paramString(patched, 3));
		}
	}

	@Test
	void payloadDownloadWaitsForTheUpload() throws Exception {
		try (TestSocket host = hostWithSession()) {
			URI uri = URI.create(server.getBaseURL() + "/" + SESSION + "/payload?payloadId=p1");
			CompletableFuture<HttpResponse<String>> download = http.sendAsync(HttpRequest.newBuilder(uri).build(),
					HttpResponse.BodyHandlers.ofString());
			Thread.sleep(300);
			assertTrue(!download.isDone());
			http.send(HttpRequest.newBuilder(URI.create(uri + "&oobId=o1"))
					.POST(HttpRequest.BodyPublishers.ofString("iv|tree")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("iv|tree", download.get(10, TimeUnit.SECONDS).body());
		}
	}

	@Test
	void accessIsDecidedByTheHost() throws Exception {
		try (TestSocket host = hostWithSession()) {
			HttpResponse<String> access = post("/ct-access",
					"{\"uuid\":\"" + SESSION + "\",\"payload\":\"iv|sealed-request\"}");
			assertEquals("iv|sealed-request", authorizePayload.get(10, TimeUnit.SECONDS));
			JsonObject result = Json.parse(access.body());
			assertEquals(0, result.get("result").getAsInt());
			assertEquals("rsa-sealed-session-password", Json.str(result, "payload"));
			assertEquals(-1, Json.parse(post("/ct-access", "{\"uuid\":\"nope\",\"payload\":\"x\"}").body())
					.get("result").getAsInt());
		}
	}
}
