// A small working replacement for the plug-in's collaboration server (not its code): a test client for it, on the
// websocket client the plug-in uses. It can play a host that answers the server's setup calls.
package com.privavik.relayserver;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.glassfish.tyrus.client.ClientManager;

import com.google.gson.JsonObject;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

final class TestSocket implements AutoCloseable {

	/** Answers for the host's services, by method; null: the frame goes to the queue. */
	interface HostAnswers {
		Object answer(String method, JsonObject call);
	}

	final BlockingQueue<JsonObject> frames = new LinkedBlockingQueue<>();
	private final Session session;
	private final HostAnswers host;

	private TestSocket(String url, HostAnswers host) throws Exception {
		this.host = host;
		ClientManager client = ClientManager.createClient();
		session = client.connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session s, EndpointConfig config) {
				s.addMessageHandler(new MessageHandler.Whole<String>() {
					@Override
					public void onMessage(String text) {
						received(Json.parse(text));
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), new URI(url));
	}

	/** A participant-like (or plain) client. */
	static TestSocket open(String url) throws Exception {
		return new TestSocket(url, null);
	}

	/** A host-like client that readies every channel the server opens and answers calls from {@code answers}. */
	static TestSocket host(String baseUrl, HostAnswers answers) throws Exception {
		return new TestSocket(baseUrl.replace("http:", "ws:") + "/remote/host", answers);
	}

	private void received(JsonObject frame) {
		String kind = Json.str(frame, "kind");
		if ("ping".equals(kind)) {
			return;
		}
		if (host != null && "open".equals(kind) && !Json.bool(frame, "generic")) {
			send(Json.ready(frame.get("id").getAsInt(), Json.str(frame, "path"), false));
			return;
		}
		if (host != null && "data".equals(kind)) {
			JsonObject call = Json.parse(Json.str(frame, "content"));
			Object answer = call != null && call.has("method") ? host.answer(Json.str(call, "method"), call) : null;
			if (answer != null) {
				send(Json.data(frame.get("id").getAsInt(), Json.str(frame, "path"), Json.result(call.get("id"), answer)));
				return;
			}
		}
		frames.add(frame);
	}

	void send(String frame) {
		session.getAsyncRemote().sendText(frame);
	}

	/** The next frame that matches, within 10 s. */
	JsonObject await(Predicate<JsonObject> match) throws InterruptedException {
		long end = System.currentTimeMillis() + 10_000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			JsonObject frame = frames.poll(left, TimeUnit.MILLISECONDS);
			if (frame != null && match.test(frame)) {
				return frame;
			}
		}
		throw new AssertionError("no matching frame");
	}

	/** The JSON-RPC content of the next data frame whose content has this method (or is a reply, for null). */
	JsonObject awaitCall(String method) throws InterruptedException {
		JsonObject frame = await(f -> "data".equals(Json.str(f, "kind"))
				&& (method == null ? !Json.parse(Json.str(f, "content")).has("method")
						: method.equals(Json.str(Json.parse(Json.str(f, "content")), "method"))));
		JsonObject content = Json.parse(Json.str(frame, "content"));
		content.addProperty("_channel", frame.get("id").getAsInt());
		return content;
	}

	@Override
	public void close() throws Exception {
		session.close();
	}
}
