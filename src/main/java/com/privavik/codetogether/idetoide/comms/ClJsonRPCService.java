/*
 * Serves JSON-RPC requests for one service by calling methods on a local instance. Each decrypted
 * request has any service-name prefix stripped from its method. The method is then resolved by
 * name on the callback interface and by the shape of params. Params are converted to Java types
 * and the method is invoked. The result, or an error, goes back in an envelope addressed like the
 * proxy's. Futures are answered when they complete, and requests without an id never get a reply.
 */
package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.IJsonRPC;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.ReflectionUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class ClJsonRPCService implements IJsonRPC {

	private ClBackendConnection backend;
	private String sessionId;
	private ClBackendConnection.ServiceContainer service;
	private Object proxyObject;

	private JsonParser jsonParser = new JsonParser();

	public ClJsonRPCService(Object instance, ClBackendConnection.ServiceContainer container,
			ClBackendConnection backendConnection, String sessionId) {
		this.backend = backendConnection;
		this.sessionId = sessionId;
		this.service = container;
		this.proxyObject = instance;
	}

	@Override
	public void handle(String content, String source) {
		content = decryptContent(content);
		JsonObject request = jsonParser.parse(content).getAsJsonObject();

		// -1 marks a request with no id. Such requests get no reply, not even an error.
		int responseID = -1;
		if (request.has("id"))
			responseID = request.get("id").getAsInt();

		String method = request.get("method").getAsString();
		boolean generic = service.service.isGeneric();
		if (generic) {
			// Keeps what follows the first '/', so "console/open" becomes "open". A name without
			// '/' is kept whole, because indexOf returns -1 and adding 1 gives 0.
			method = method.substring(method.indexOf('/') + 1);
		}

		Set<Method> candidates = ReflectionUtil
				.findCandidateMethods(new Class<?>[] { service.service.getCallbackInterface() }, method);
		JsonElement params = request.get("params");

		Method match = null;
		Object[] arguments = null;
		Exception lastMatchException = null;
		if (candidates.size() == 1) {
			// there is only one candidate method, so use that
			match = candidates.iterator().next();
			// A single zero-parameter candidate leaves arguments null and ignores any params.
			if (match.getParameterCount() > 0) {
				try {
					// Positional conversion applies when params is a JSON array or the method does
					// not take exactly one parameter. Element i is converted to parameter i, so
					// ["a",3] fills (String, int). A short array, a non-array or a bad type
					// throws, and the catch clears the match so an error is sent.
					if (JsonUtil.toJsonElement(params).isJsonArray() || match.getParameterCount() != 1) {
						JsonArray arr = (JsonArray) params;
						arguments = new Object[match.getParameterCount()];
						for (int i = 0; i < match.getParameterCount(); i++) {
							arguments[i] = JsonUtil.fromJsonElement(arr.get(i), match.getGenericParameterTypes()[i]);
						}
					} else { // the single argument
						arguments = new Object[1];
						arguments[0] = JsonUtil.fromJsonElement(params, match.getGenericParameterTypes()[0]);
					}
				} catch (Exception e) {
					match = null;
					lastMatchException = e;
				}
			}
		} else if (candidates.size() > 1) {
			// there are more than 1 matching methods, so pick one by arguments
			Method oneArgMatch = null;
			// With several candidates, the first one that fits wins. A zero-parameter method fits
			// absent params or an empty array. A one-parameter method fits non-array params. A
			// method with more parameters fits an array of exactly that length. A one-parameter
			// method seen with array or absent params is kept as a fallback.
			for (Method next : candidates) {
				if (next.getParameterCount() == 0 && (params == null
						|| (params instanceof JsonArray && ((JsonArray) params).size() == 0))) {
					match = next;
					break;
				} else if (next.getParameterCount() == 1 && params != null && !(params instanceof JsonArray)) {
					// convert to java
					try {
						arguments = new Object[] { JsonUtil.fromJsonElement(params, next.getGenericParameterTypes()[0]) };
						match = next;
						break;
					} catch (Exception e) {
						lastMatchException = e;
					}
				} else if (next.getParameterCount() == 1) {
					oneArgMatch = next;
				} else if (next.getParameterCount() > 1 && params instanceof JsonArray
						&& ((JsonArray) params).size() == next.getParameterCount()) {
					JsonArray arr = (JsonArray) params;

					try {
						Object[] args = new Object[next.getParameterCount()];
						for (int i = 0; i < next.getParameterCount(); i++) {
							args[i] = JsonUtil.fromJsonElement(arr.get(i), next.getGenericParameterTypes()[i]);
						}
						match = next;
						arguments = args;
						break;
					} catch (Exception e) {
						lastMatchException = e;
					}
				}
			}
			// The fallback converts the whole params value, such as an array, into that single
			// parameter. It uses the last such candidate seen in iteration.
			if (match == null && oneArgMatch != null) {
				try {
					arguments = new Object[] { JsonUtil.fromJsonElement(params, oneArgMatch.getGenericParameterTypes()[0]) };
					match = oneArgMatch;
				} catch (Exception e) {
					lastMatchException = e;
				}
			}
		}

		// With no match the failure is logged. A request without an id stops here; one with an id
		// gets an error reply with code 0 and the last conversion exception's text.
		if (match == null) {
			CodeTogetherCore.log("No match for given arguments for invoked method " + method + " " + params);
			if (responseID < 0)
				return;
		}

		// The envelope is built before invocation because the future callbacks below reuse it. For
		// generic services the requesting source is used as participant.
		JsonObject container = new JsonObject();
		container.addProperty("id", service.id);
		container.addProperty("kind", "data");
		container.addProperty("path", service.service.getPath());
		container.addProperty("generic", generic);
		if (generic) {
			container.addProperty("participant", source);
			container.addProperty("session", sessionId);
			container.addProperty("service", service.service.getName());
		}
		JsonObject responseContent = new JsonObject();
		responseContent.addProperty("jsonrpc", "2.0");
		responseContent.addProperty("id", responseID);
		if (match == null) {
			JsonObject error = new JsonObject();
			error.addProperty("code", 0);
			error.addProperty("message", lastMatchException != null ? lastMatchException.toString()
					: "No match for given arguments for invoked method " + method);
			responseContent.add("error", error);
			container.addProperty("content", encryptContent(responseContent.toString()));
			backend.sendMessage(container.toString());
			return;
		}
		try {
			Object result;
			if (arguments != null && arguments.length > 0)
				result = match.invoke(proxyObject, arguments);
			else
				result = match.invoke(proxyObject);

			// requests without an id get no reply
			if (responseID >= 0) {
				if (result != null) {
					// A future defers the reply until it completes, and the reply is sent from the
					// thread that completes it. Exceptional completion sends an error with code 0
					// and the throwable's text.
					if (result instanceof CompletableFuture) {
						@SuppressWarnings("unchecked")
						CompletableFuture<Object> f = (CompletableFuture<Object>) result;
						f.thenAccept((Object futureResult) -> {
							responseContent.add("result", JsonUtil.toJsonElement(futureResult));
							container.addProperty("content", encryptContent(responseContent.toString()));
							backend.sendMessage(container.toString());
						}).exceptionally((Throwable throwable) -> {
							JsonObject error = new JsonObject();
							error.addProperty("code", 0);
							error.addProperty("message", throwable.toString());
							responseContent.add("error", error);
							container.addProperty("content", encryptContent(responseContent.toString()));
							backend.sendMessage(container.toString());
							return null;
						});
					} else {
						responseContent.add("result", JsonUtil.toJsonElement(result));
						container.addProperty("content", encryptContent(responseContent.toString()));
						backend.sendMessage(container.toString());
					}
				} else {
					// A null result is still answered with an explicit JSON null.
					// ClJsonRPCProxy.handle completes a future only when the reply carries a
					// result or an error.
					responseContent.add("result", JsonNull.INSTANCE);
					container.addProperty("content", encryptContent(responseContent.toString()));
					backend.sendMessage(container.toString());
				}
			}
		} catch (Throwable e) {
			// The reflective wrapper is unwrapped so the error text names the invoked method's own
			// exception.
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException) e).getTargetException();
			}
			// A FileNotFoundException is not logged, but it is still returned as an error reply.
			if (!(e instanceof FileNotFoundException)) {
				CodeTogetherCore.log("Failure invoking " + method + " with " + params);
			}
			if (responseID >= 0) {
				JsonObject error = new JsonObject();
				error.addProperty("code", 0);
				error.addProperty("message", e.toString());
				responseContent.add("error", error);
				container.addProperty("content", encryptContent(responseContent.toString()));
				backend.sendMessage(container.toString());
			}
		}
	}

	private String encryptContent(String content) {
		if (service.service.isGeneric()) {
			return backend.encrypt(content, false);
		} else {
			return backend.encryptURIs(content);
		}
	}

	private String decryptContent(String content) {
		if (service.service.isGeneric()) {
			return backend.decrypt(content, false);
		} else {
			return backend.decryptURIs(content);
		}
	}
}
