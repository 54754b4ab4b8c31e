/*
 * Turns calls on a service interface into outgoing JSON-RPC requests and matches incoming replies
 * back to the callers. The constructor builds a dynamic proxy; each proxied call takes the next
 * request id, builds the request, wraps it with encrypted content in an envelope carrying service
 * id, path and generic flags, and sends it through the backend. Calls declared to return a
 * parameterized CompletableFuture register a Response under their id before sending; handle later
 * decrypts a reply, removes that entry and completes its future with the converted result or an
 * exception. The id counter and the pending map are the state shared between callers and handle.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class JsonRPCProxy implements IJsonRPC {

	/**
	 * responseClass is the future's type argument, used to convert the reply's result; future is
	 * what the caller was given.
	 */
	private final static class Response {
		Type responseClass;
		CompletableFuture<Object> future;
	}

	/**
	 * Next request id, starting at 0 and read and incremented only under requestNumberMutex; past
	 * Integer.MAX_VALUE it wraps to negative values.
	 */
	private int lastRequest = 0;
	private Object requestNumberMutex = new Object();
	/**
	 * Synchronized because invoke adds entries while handle removes them, which may happen on
	 * different threads.
	 */
	private Map<Integer, Response> waitingResponses = Collections.synchronizedMap(new HashMap<>());
	private com.google.gson.JsonParser jsonParser = new com.google.gson.JsonParser();
	private BackendConnection backend;
	private Object proxyObject;
	private BackendConnection.ServiceContainer service;
	private String sessionId;

	public JsonRPCProxy(BackendConnection.ServiceContainer service, BackendConnection backend, String sessionId) {
		this.service = service;
		this.backend = backend;
		this.sessionId = sessionId;
		Class<?> clazz = service.service.getInterfaceClass();
		// The proxy is built eagerly, with the interface's own class loader.
		this.proxyObject = createClientProxy(clazz.getClassLoader(), clazz);
	}

	public Object getProxy() {
		return proxyObject;
	}

	/**
	 * Answers Object methods locally without sending anything; equals is identity on the proxy.
	 * java.lang.reflect.Proxy dispatches only toString, hashCode and equals from Object, so the
	 * final branch is for other names.
	 */
	private Object proxyObjectMethods(Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("toString"))
			return proxyObject.getClass().getName()
					+ "@" + System.identityHashCode(proxyObject);
		else if (name.equals("hashCode"))
			return System.identityHashCode(proxyObject);
		else if (name.equals("equals"))
			return proxyObject == args[0];
		else
			throw new RuntimeException(method.getName() + " is not a member of java.lang.Object");
	}

	// Sends each interface call as a JSON-RPC request
	private <T> T createClientProxy(ClassLoader loader, final Class<T> proxyInterface) {
		return (T) Proxy.newProxyInstance(loader, new Class<?>[] { proxyInterface }, new InvocationHandler() {

			public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
				if (isDeclaringClassAnObject(method)) {
					// Invoke the method on the proxy object
					return proxyObjectMethods(method, args);
				} else {

					// The result's shape (array, collection, map or other) decides how
					// addParameters writes params.
					Object arguments = ReflectionUtil.parseArguments(method, args);

					String methodName = getMethodName(method);
					int requestID;
					synchronized (requestNumberMutex) {
						// Post-increment: the first call gets id 0 and leaves lastRequest at 1.
						requestID = lastRequest++;
					}

					JsonObject request = createRequest(methodName, arguments, requestID);

					// The envelope routes the message; only the content field carries the request
					// itself.
					JsonObject container = new JsonObject();
					container.addProperty(ID, service.id);
					container.addProperty(KIND, "data");
					container.addProperty(PATH, service.service.getPath());
					container.addProperty(GENERIC, service.service.isGeneric());

					if (service.service.isGeneric()) {
						// Generic services address the remote side as participant "host" within
						// this session.
						container.addProperty(PARTICIPANT, "host");
						container.addProperty(SESSION, sessionId);
						container.addProperty(SERVICE, service.service.name());
					}

					// Encrypted only after the request is fully built, so nothing can be added to
					// it afterwards.
					container.addProperty(CONTENT, encryptContent(request.toString()));

					Response r = new Response();
					boolean waiting = false;

					// check return
					if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
						// The declared return class is instantiated by its no-argument
						// constructor, so it must be CompletableFuture or a subclass having one.
						r.future = (CompletableFuture<Object>) (method.getReturnType().getDeclaredConstructor()
								.newInstance());
						Type returnType = method.getGenericReturnType();
						if (!(returnType instanceof ParameterizedType)) {
							throw new RuntimeException(MessageFormat.format(
									"The method {0} must return parameterized CompletableFuture", method.getName()));
						}
						Type[] actualTypeArguments = ((ParameterizedType) returnType).getActualTypeArguments();
						// For CompletableFuture<String>, responseClass becomes String.
						r.responseClass = actualTypeArguments[0];
						// Registered before sending, so a reply handled right after the send still
						// finds its entry.
						waitingResponses.put(requestID, r);
						waiting = true;
					} else if (void.class.equals(method.getReturnType()) || Void.class.equals(method.getReturnType())) {
						// no return
					} else {
						String message = MessageFormat.format(
								"The method {0}.{1} must return parameterized CompletableFuture or void",
								proxyInterface.getSimpleName(), method.getName());
						// This is thrown before sending, although a request id has already been
						// consumed.
						CodeTogetherCore.log(message);
						throw new RuntimeException(message);
					}

					backend.sendMessage(container.toString());

					if (waiting)
						return r.future;

					return null;
				}
			}
		});
	}

	private static boolean isDeclaringClassAnObject(final Method method) {
		return method.getDeclaringClass() == Object.class;
	}

	private static String getMethodName(final Method method) {
		return method.getName();
	}

	/**
	 * Builds for example {"id":3,"jsonrpc":"2.0","method":"open","params":[...]}.
	 */
	private JsonObject createRequest(final String methodName, final Object arguments, int id) {
		JsonObject request = new JsonObject();

		addId(id, request);
		addProtocolAndMethod(methodName, request);
		addParameters(arguments, request);
		return request;
	}

	private void addId(int id, JsonObject request) {
		request.addProperty(ID, id);
	}

	private void addProtocolAndMethod(final String methodName, final JsonObject request) {
		request.addProperty(JSONRPC, VERSION);
		if (service.service.isGeneric()) {
			// A generic service prefixes its name: service "editor" and method "open" give
			// "editor/open", which JsonRPCService strips back at the first slash.
			request.addProperty(METHOD, service.service.name() + '/' + methodName);
		} else {
			request.addProperty(METHOD, methodName);
		}
	}

	/**
	 * Arrays and collections become positional JSON arrays, a map becomes an object, any other
	 * non-null value is serialized as is, and null adds no params at all.
	 */
	private void addParameters(final Object arguments, JsonObject request) {
		if (isArrayArguments(arguments)) {
			addArrayArguments(arguments, request);
		} else if (isCollectionArguments(arguments)) {
			addCollectionArguments(arguments, request);
		} else if (isMapArguments(arguments)) {
			addMapArguments(arguments, request);
		} else if (arguments != null) {
			request.add(PARAMS, JsonUtil.GSON.toJsonTree(arguments));
		}
	}

	private boolean isArrayArguments(final Object arguments) {
		return arguments != null && arguments.getClass().isArray();
	}

	private void addArrayArguments(final Object arguments, JsonObject request) {
		// Requires an Object[]; a primitive array such as int[] fails this cast. An empty array
		// adds no params.
		final Object[] args = Object[].class.cast(arguments);
		if (args.length > 0) {
			final JsonArray paramsNode = new JsonArray();
			for (final Object arg : args) {
				JsonElement jsonTree = JsonUtil.GSON.toJsonTree(arg);
				paramsNode.add(jsonTree);
			}
			request.add(PARAMS, paramsNode);
		}
	}

	private boolean isCollectionArguments(final Object arguments) {
		return arguments != null && Collection.class.isInstance(arguments);
	}

	private void addCollectionArguments(final Object arguments, JsonObject request) {
		final Collection<?> args = (Collection<?>) Collection.class.cast(arguments);
		// An empty collection adds no params, as does an empty map below.
		if (!args.isEmpty()) {
			final JsonArray paramsNode = new JsonArray();
			for (final Object arg : args) {
				paramsNode.add(JsonUtil.GSON.toJsonTree(arg));
			}
			request.add(PARAMS, paramsNode);
		}
	}

	private boolean isMapArguments(final Object arguments) {
		return arguments != null && Map.class.isInstance(arguments);
	}

	private void addMapArguments(final Object arguments, JsonObject request) {
		@SuppressWarnings("unchecked")
		final Map<Object, Object> args = (Map<Object, Object>) Map.class.cast(arguments);
		if (!args.isEmpty()) {
			request.add(PARAMS, JsonUtil.GSON.toJsonTree(arguments));
		}
	}

	@Override
	public void handle(String incomingMessage, String source) {
		final String string = decryptContent(incomingMessage);
		JsonObject response = jsonParser.parse(string).getAsJsonObject();
		int requestID = response.get(ID).getAsInt();
		Response handler = waitingResponses.remove(requestID);
		if (handler != null) {
			if (response.has(ERROR)) {
				JsonObject error = response.getAsJsonObject(ERROR);
				// A missing code counts as 0; the error object must carry a message.
				int errorCode = error.has(ERROR_CODE) ? error.get(ERROR_CODE).getAsInt() : 0;
				String errorMessage = error.get(ERROR_MESSAGE).getAsString();
				// Non-zero codes are appended: message "Not found" with code 5 becomes "Not found
				// [5]".
				if (errorCode != 0)
					errorMessage += " [" + errorCode + "]";
				Exception e = new Exception(errorMessage);
				e.fillInStackTrace();
				handler.future.completeExceptionally(e);
			} else if (response.has(RESULT)) {
				// The result tree is converted to the type captured when the call was made.
				Object result = JsonUtil.fromJsonElement(response.get(RESULT), handler.responseClass);
				handler.future.complete(result);
			}
		}
	}

	/**
	 * Generic services use encrypt(content, false), others encryptURIs; decryptContent mirrors
	 * this, as does JsonRPCService, so both sides pick the same scheme from isGeneric.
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
