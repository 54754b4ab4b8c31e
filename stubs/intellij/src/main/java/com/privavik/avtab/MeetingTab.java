// Stand-in for the audio/video meeting tab, a browser page with camera and microphone that is not rebuilt: the host
// stand-in's BrowserUtil opens one for each meeting URL of the replacement server. It joins on the server's /av-tab
// socket, answers the IDE's calls and reports the device states it is told to set; no camera, microphone or media.
package com.privavik.avtab;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The tab's URL is {@code <server>/av/<session>/<member>:<password>}; the IDE and its tab encrypt what they say to each
 * other (AES/GCM, {@code base64(iv)|base64(ciphertext)}) with the first 16 bytes of the password's SHA-256. The IDE
 * calls {@code IBrowserAVService} methods; the tab answers with {@code IBrowserAVEvents} notifications. Until told
 * otherwise the microphone is on, the camera and screen sharing off, no chat, and the user alone in the meeting (the
 * server tells it how many members are in).
 */
public final class MeetingTab {
	private static final Pattern URL = Pattern.compile("^http(s?)://([^/]+)/av/([^/]+)/([^/:]+):(.+)$");
	private static final List<MeetingTab> OPENED = new CopyOnWriteArrayList<>();

	private final String session;
	private final String member;
	private final SecretKeySpec key;
	/** What the tab reports, by its event name without "Changed": audio, video, screenshare, chat, users. */
	private final Map<String, JsonObject> states = new ConcurrentHashMap<>();
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private CompletableFuture<WebSocket> sending;
	private volatile boolean inMeeting;

	private MeetingTab(String session, String member, String password) throws Exception {
		this.session = session;
		this.member = member;
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		set("audio", "{\"status\":\"ON\"}");
		set("video", "{\"status\":\"MUTED\"}");
		set("screenshare", "{\"status\":\"MUTED\"}");
		set("chat", "{\"unread\":0,\"messages\":false}");
		set("users", "{\"connectedUsers\":1}");
	}

	/** Opens the tab when the URL is a meeting's; false for any other URL. */
	public static boolean open(String url) {
		Matcher m = URL.matcher(url);
		if (!m.matches()) {
			return false;
		}
		try {
			MeetingTab tab = new MeetingTab(m.group(3), m.group(4), m.group(5));
			OPENED.add(tab);
			tab.sending = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws" + m.group(1) + "://" + m.group(2) + "/av-tab"), tab.new Listener());
			JsonObject hello = new JsonObject();
			hello.addProperty("session", tab.session);
			hello.addProperty("member", tab.member);
			tab.send(hello.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	/** The tabs opened in this IDE, oldest first. */
	public static List<MeetingTab> opened() {
		return OPENED;
	}

	public String member() {
		return member;
	}

	public boolean inMeeting() {
		return inMeeting;
	}

	/** The IDE's calls so far, by method name. */
	public List<String> calls() {
		return calls;
	}

	/** The reported state, e.g. {@code state("audio")} is {@code {"status":"MUTED"}}. */
	public String state(String what) {
		return states.get(what).toString();
	}

	/**
	 * As the user changes it in the tab (or the meeting does): reported at once while in the meeting, after what the
	 * tab is saying on joining (a change made meanwhile is not overtaken by the join's older report).
	 */
	public synchronized void set(String what, String json) {
		states.put(what, JsonParser.parseString(json).getAsJsonObject());
		if (inMeeting) {
			report(what);
		}
	}

	private synchronized void onCall(JsonObject call) {
		String method = call.get("method").getAsString();
		JsonElement params = call.get("params");
		JsonElement first = params != null && params.isJsonArray() ? params.getAsJsonArray().get(0) : params;
		calls.add(method);
		switch (method) {
		case "startMeeting":
			inMeeting = true;
			notifyIDE("joinedSession", null);
			states.keySet().forEach(this::report);
			break;
		case "setAudioMuted":
		case "setVideoMuted":
			String device = method.startsWith("setAudio") ? "audio" : "video";
			if (!"NA".equals(states.get(device).get("status").getAsString())) {
				set(device, "{\"status\":\"" + (first.getAsBoolean() ? "MUTED" : "ON") + "\"}");
			}
			break;
		case "stopScreensharing":
			set("screenshare", "{\"status\":\"MUTED\"}");
			break;
		case "revealChat":
			states.get("chat").addProperty("unread", 0);
			set("chat", state("chat"));
			break;
		case "endMeeting":
			inMeeting = false;
			sending.thenAccept(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "left"));
			break;
		default:
			break; // setDisplayName: the name shown to the others
		}
		if (call.has("id")) {
			JsonObject reply = new JsonObject();
			reply.addProperty("jsonrpc", "2.0");
			reply.add("id", call.get("id"));
			reply.add("result", null);
			send(encrypt(reply.toString()));
		}
	}

	private void report(String what) {
		notifyIDE(what + "Changed", states.get(what));
	}

	private void notifyIDE(String method, JsonElement params) {
		JsonObject call = new JsonObject();
		call.addProperty("jsonrpc", "2.0");
		call.addProperty("method", method);
		if (params != null) {
			call.add("params", params);
		}
		send(encrypt(call.toString()));
	}

	private synchronized void send(String text) {
		sending = sending.thenCompose(ws -> ws.sendText(text, true));
	}

	private String encrypt(String text) {
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(iv) + "|" + Base64.getEncoder().encodeToString(sealed);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String text) throws Exception {
		int bar = text.indexOf('|');
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key,
				new GCMParameterSpec(128, Base64.getDecoder().decode(text.substring(0, bar))));
		return new String(cipher.doFinal(Base64.getDecoder().decode(text.substring(bar + 1))), StandardCharsets.UTF_8);
	}

	/** The server's frames: keep-alives and the meeting's user count ({@code {...}}), and the IDE's encrypted calls. */
	private final class Listener implements WebSocket.Listener {
		private final StringBuilder frame = new StringBuilder();

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			frame.append(data);
			if (last) {
				String text = frame.toString();
				frame.setLength(0);
				try {
					if (!text.startsWith("{")) {
						onCall(JsonParser.parseString(decrypt(text)).getAsJsonObject());
					} else {
						JsonObject plain = JsonParser.parseString(text).getAsJsonObject();
						if ("users".equals(plain.remove("kind").getAsString())) { // how many members are in the meeting now
							set("users", plain.toString());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
			inMeeting = false;
			return null;
		}
	}
}
