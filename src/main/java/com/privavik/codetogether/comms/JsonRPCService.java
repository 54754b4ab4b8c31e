/*
 * Serves incoming JSON-RPC requests against a local object implementing a service interface.
 * handle decrypts and parses the request, strips the service prefix from generic method names,
 * picks among the interface's methods with that name by parameter count and params shape, converts
 * params to Java arguments and invokes the chosen method reflectively. When the request carried an
 * id, a reply envelope mirroring JsonRPCProxy's is sent with the result, JSON null, or an error
 * whose code is 0; a CompletableFuture result is answered when it completes. Requests without an
 * id are invoked but never answered.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;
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

public class JsonRPCService implements IJsonRPC {

	private BackendConnection backend;
	private BackendConnection.ServiceContainer service;
	private Object proxyObject;
	private JsonParser jsonParser = new JsonParser();
	private String sessionId;

	public JsonRPCService(Object instance, BackendConnection.ServiceContainer service, BackendConnection backend,
			String sessionId) {
		this.backend = backend;
		this.sessionId = sessionId;
		this.service = service;
		// The object on which every matched method is invoked.
		this.proxyObject = instance;
	}

	@Override
	public void handle(String content, String participant) {
		content = decryptContent(content);
		JsonObject request = jsonParser.parse(content).getAsJsonObject();
		// -1 marks a notification; any id below 0 likewise suppresses every reply.
		int responseID = -1;
		if (request.has(ID))
			responseID = request.get(ID).getAsInt();
		String method = request.get(METHOD).getAsString();
		boolean generic = service.service.isGeneric();

		if (generic)
			method = method.substring(method.indexOf('/') + 1);

		Set<Method> candidates = ReflectionUtil.findCandidateMethods(new Class<?>[] { service.service.getInterfaceClass() },
				method);
		JsonElement params = request.get(PARAMS);
		Method match = null;
		Object[] arguments = null;
		Exception lastMatchException = null;
		// With one candidate, a method with no parameters matches whatever params hold and is
		// invoked without arguments.
		if (candidates.size() == 1) {
			match = candidates.iterator().next();
			if (match.getParameterCount() > 0) {
				try {
					// A single-parameter method takes a non-array params value whole; otherwise
					// params must be an array read positionally.
					if (!JsonUtil.toJsonElement(params).isJsonArray() && match.getParameterCount() == 1) {
						arguments = new Object[1];
						arguments[0] = JsonUtil.fromJsonElement(params, match.getGenericParameterTypes()[0]);
					} else {
						// For open(String, int) and params ["a.txt", 3] this gives {"a.txt", 3}; a
						// non-array params value or fewer elements throws and lands in the catch,
						// while extra elements are ignored.
						JsonArray arr = (JsonArray) params;
						arguments = new Object[match.getParameterCount()];
						for (int i = 0; i < match.getParameterCount(); i++) {
							arguments[i] = JsonUtil.fromJsonElement(arr.get(i), match.getGenericParameterTypes()[i]);
						}
					}
				} catch (Exception e) {
					lastMatchException = e;
					// A conversion failure clears the match, and its exception text becomes the
					// error message.
					match = null;
				}
			}
		} else if (candidates.size() > 1) {
			Method oneArgMatch = null;
			for (Method next : candidates) {
				if (next.getParameterCount() == 0
						&& (params == null || (params instanceof JsonArray && ((JsonArray) params).size() == 0))) {
					match = next;
					break;
				} else if (next.getParameterCount() == 1 && params != null && !(params instanceof JsonArray)) {
					try {
						arguments = new Object[] { JsonUtil.fromJsonElement(params, next.getGenericParameterTypes()[0]) };
						match = next;
						break;
					} catch (Exception e) {
						lastMatchException = e;
						continue;
					}
				} else if (next.getParameterCount() == 1) {
					// A one-parameter overload facing array or absent params is held back; if
					// several qualify, the last one seen is kept.
					oneArgMatch = next;
				} else if (next.getParameterCount() > 1 && params instanceof JsonArray) {
					// Multi-parameter overloads need an array of exactly their parameter count.
					if (((JsonArray) params).size() == next.getParameterCount()) {
						try {
							JsonArray arr = (JsonArray) params;
							Object args[] = new Object[next.getParameterCount()];
							for (int i = 0; i < next.getParameterCount(); i++) {
								args[i] = JsonUtil.fromJsonElement(arr.get(i), next.getGenericParameterTypes()[i]);
							}
							match = next;
							arguments = args;
							break;
						} catch (Exception e) {
							lastMatchException = e;
							continue;
						}
					}
				}
			}
			// Only when nothing else matched does the held-back overload receive params whole, for
			// example a JSON array converted to its single parameter.
			if (match == null && oneArgMatch != null) {
				// try one-arg methods again
				try {
					arguments = new Object[] { JsonUtil.fromJsonElement(params, oneArgMatch.getGenericParameterTypes()[0]) };
					match = oneArgMatch;
				} catch (Exception e) {
					lastMatchException = e;
				}
			}
		}

		// Unmatched calls are logged; a request with an id also gets an error reply.
		if (match == null) {
			CodeTogetherCore.log("No match for given arguments for invoked method " + method + " " + params);
			if (responseID < 0)
				return;
		}

		// Same envelope as JsonRPCProxy's, except participant echoes the caller instead of "host".
		JsonObject container = new JsonObject();
		container.addProperty(ID, service.id);
		container.addProperty(KIND, "data");
		container.addProperty(PATH, service.service.getPath());
		container.addProperty(GENERIC, generic);
		if (generic) {
			container.addProperty(PARTICIPANT, participant);
			container.addProperty(SESSION, sessionId);
			container.addProperty(SERVICE, service.service.name());
		}

		JsonObject responseContent = new JsonObject();
		responseContent.addProperty(JSONRPC, VERSION);
		responseContent.addProperty(ID, responseID);
		if (match == null) {
			JsonObject error = new JsonObject();
			// All error replies here use code 0, which JsonRPCProxy leaves out of its message.
			error.addProperty(ERROR_CODE, 0);
			error.addProperty(ERROR_MESSAGE, lastMatchException != null ? lastMatchException.toString()
					: "No match for given arguments for invoked method " + method);
			responseContent.add(ERROR, error);
			container.addProperty(CONTENT, encryptContent(responseContent.toString()));
			backend.sendMessage(container.toString());
			return;
		}

		try {
			// arguments is null for a no-parameter match, which selects the argument-free invoke.
			Object result = arguments != null && arguments.length > 0 ? match.invoke(proxyObject, arguments)
					: match.invoke(proxyObject);
			if (responseID >= 0) {
				if (result != null) {
					if (result instanceof CompletableFuture) {
						CompletableFuture<?> f = (CompletableFuture<?>) result;
						// The reply is sent only when the future completes; responseContent and
						// container are filled in inside the callbacks, after handle has returned.
						f.thenAccept((futureResult) -> {
							responseContent.add(RESULT, JsonUtil.toJsonElement(futureResult));
							container.addProperty(CONTENT, encryptContent(responseContent.toString()));
							backend.sendMessage(container.toString());
						}).exceptionally((throwable) -> {
							JsonObject error = new JsonObject();
							error.addProperty(ERROR_CODE, 0);
							error.addProperty(ERROR_MESSAGE, throwable.toString());
							responseContent.add(ERROR, error);
							container.addProperty(CONTENT, encryptContent(responseContent.toString()));
							backend.sendMessage(container.toString());
							return null;
						});
					} else {
						responseContent.add(RESULT, JsonUtil.toJsonElement(result));
						container.addProperty(CONTENT, encryptContent(responseContent.toString()));
						backend.sendMessage(container.toString());
					}
				} else {
					// A null result is sent as an explicit JSON null so the caller's pending
					// future still completes.
					responseContent.add(RESULT, JsonNull.INSTANCE);
					container.addProperty(CONTENT, encryptContent(responseContent.toString()));
					backend.sendMessage(container.toString());
				}
			}
		} catch (Throwable e1) {
			Throwable cause = e1;
			// Unwrapped so the error text reports the service method's own exception rather than
			// the reflection wrapper.
			if (cause instanceof InvocationTargetException)
				cause = ((InvocationTargetException) cause).getTargetException();

			// A FileNotFoundException is not logged but is still answered with an error reply.
			if (!(cause instanceof FileNotFoundException))
				CodeTogetherCore.log("Failure invoking " + method + " with " + params);

			if (responseID >= 0) {
				JsonObject error = new JsonObject();
				error.addProperty(ERROR_CODE, 0);
				error.addProperty(ERROR_MESSAGE, cause.toString());
				responseContent.add(ERROR, error);
				container.addProperty(CONTENT, encryptContent(responseContent.toString()));
				backend.sendMessage(container.toString());
			}
			return;
		}
	}

	/**
	 * Must pick the same scheme as the peer's JsonRPCProxy for a given service, which also decides
	 * it from isGeneric.
	 */
	private String encryptContent(String content) {
		if (service.service.isGeneric()) {
			return backend.encrypt(content, false);
		}
		return backend.encryptURIs(content);
	}

	private String decryptContent(String content) {
		if (service.service.isGeneric()) {
			return backend.decrypt(content, false);
		}
		return backend.decryptURIs(content);
	}

}
