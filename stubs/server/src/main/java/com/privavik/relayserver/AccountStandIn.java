// Stand-in for the account sign-in service (/wp-json/codetogether/...), an outside service that is not rebuilt: a
// plain stand-in that lets the plug-in's sign-in code run. It keeps accounts in memory (register, check names, log in,
// who am I) and sells nothing: every account is on the free plan, with no Pro and no team, and it vouches for no
// team member. It also serves the private server's single sign-on pages (/sso/login, /sso/logout).
package com.privavik.relayserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class AccountStandIn extends HttpHandler {
	private static final String BASE = "/wp-json/codetogether/";

	/** Account by e-mail: {@code user_email, user_login, user_pass, id}. */
	private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
	/** E-mail by token. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final TeamsRelay teams;

	AccountStandIn(TeamsRelay teams) {
		this.teams = teams;
	}

	@Override
	public void service(Request request, Response response) throws Exception {
		String path = request.getRequestURI();
		if (path.equals("/sso/login")) {
			String user = request.getParameter("user");
			boolean ok = teams.signOn(request.getParameter("client"), user == null ? "SSO User" : user);
			page(response, ok ? 200 : 404, ok ? "Signed in. You can close this page." : "No sign-on is waiting.");
			return;
		} else if (path.equals("/sso/logout")) {
			page(response, 200, "Signed out.");
			return;
		}
		String call = path.startsWith(BASE) ? path.substring(BASE.length()) : "";
		JsonObject body = "POST".equals(request.getMethod().getMethodString()) ? body(request) : new JsonObject();
		JsonObject account = account(request);
		switch (call) {
		case "restapi/v1/users/validateEmail":
			check(response, accounts.containsKey(lower(request.getParameter("user_email"))),
					"This e-mail address is already registered.");
			break;
		case "restapi/v1/users/validateUsername":
			check(response, accounts.values().stream().anyMatch(a -> a.get("user_login").getAsString()
					.equalsIgnoreCase(request.getParameter("user_login"))), "This username is already taken.");
			break;
		case "restapi/v1/users/register":
			String email = lower(string(body, "user_email"));
			if (email.isEmpty() || accounts.containsKey(email)) {
				check(response, true, "This e-mail address cannot be registered.");
				break;
			}
			body.addProperty("id", accounts.size() + 1);
			accounts.put(email, body);
			check(response, false, null);
			break;
		case "restapi/v1/users/login":
			account = accounts.get(lower(string(body, "user_email")));
			if (account == null || !string(account, "user_pass").equals(string(body, "user_pass"))) {
				check(response, true, "Incorrect e-mail address or password.");
				break;
			}
			String token = token(account);
			tokens.put(token, string(account, "user_email"));
			JsonObject data = new JsonObject();
			data.addProperty("token", token);
			data.addProperty("user_nicename", string(account, "user_login"));
			data.add("user_roles", JsonParser.parseString("[\"subscriber\"]"));
			send(response, 200, data);
			break;
		case "restapi/v1/users/whoami":
			if (account == null) {
				check(response, true, "Not signed in.");
				break;
			}
			JsonObject who = new JsonObject();
			who.addProperty("user_login", string(account, "user_login"));
			send(response, 200, who);
			break;
		case "store/users/teamsV3":
			// free plan: no Pro, no team
			send(response, account == null ? 403 : 200, JsonParser.parseString("{\"teams\":[]}").getAsJsonObject());
			break;
		default:
			// team codes and team-mate checks: nobody is vouched for
			write(response, 404, "application/json", "{\"message\":\"Not available.\"}");
		}
	}

	private JsonObject account(Request request) {
		String auth = request.getHeader("Authorization");
		String email = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
		return email == null ? null : accounts.get(email);
	}

	/** {@code a.b.c}, {@code b} = base64url {@code {"data":{"user":{"id":…}}}}; c is no signature: nothing checks it. */
	private static String token(JsonObject account) {
		String payload = "{\"data\":{\"user\":{\"id\":\"" + account.get("id").getAsString() + "\"}}}";
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + '.'
				+ encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + '.'
				+ java.util.UUID.randomUUID().toString().replace("-", "");
	}

	private static void check(Response response, boolean refused, String message) throws Exception {
		JsonObject answer = new JsonObject();
		if (refused) {
			answer.addProperty("message", message);
		}
		write(response, refused ? 400 : 200, "application/json", answer.toString());
	}

	private static void send(Response response, int status, JsonObject data) throws Exception {
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		write(response, status, "application/json", answer.toString());
	}

	private static void page(Response response, int status, String text) throws Exception {
		write(response, status, "text/html", "<html><body><p>" + text + "</p></body></html>");
	}

	private static void write(Response response, int status, String type, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		response.setStatus(status);
		response.setContentType(type);
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}

	private static JsonObject body(Request request) throws Exception {
		String text = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
	}

	private static String string(JsonObject object, String name) {
		return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
	}

	private static String lower(String text) {
		return text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
	}
}
