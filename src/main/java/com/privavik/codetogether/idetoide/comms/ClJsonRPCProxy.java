/*
 * Turns calls on a dynamic proxy of the service's outbound interface into JSON-RPC 2.0 requests
 * and sends them through the backend connection. Each request gets an id, is wrapped in an
 * envelope with routing fields, and only its JSON text passes through encryptContent. Calls that
 * return a parameterized CompletableFuture register a pending entry under that id. handle() later
 * matches the decrypted reply by id and completes or fails that future. Void calls are sent and
 * forgotten.
 */
package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.IJsonRPC;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.ReflectionUtil;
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

public class ClJsonRPCProxy implements IJsonRPC {

	/**
	 * Pending-call record: the type argument of the method's CompletableFuture return type, used
	 * to convert the reply's result, and the future already handed back to the caller.
	 */
	public static final class Response {
		Type responseClass;
		CompletableFuture<Object> future;
	}

	private ClBackendConnection.ServiceContainer service;
	private ClBackendConnection backend;
	private String sessionId;
	private String participant;

	private Object proxyObject;
	/**
	 * Next request id. It is read and incremented under requestNumberMutex so concurrent proxy
	 * calls never share an id; the first call sends 0, the next 1.
	 */
	private int lastRequest = 0;
	private Object requestNumberMutex = new Object();
	/**
	 * Pending calls keyed by request id; handle() may run on another thread, so access is
	 * synchronized. Entries are removed when their reply arrives.
	 */
	private Map<Integer, Response> waitingResponses = Collections.synchronizedMap(new HashMap<Integer, Response>());
	private JsonParser jsonParser = new JsonParser();

	public ClJsonRPCProxy(ClBackendConnection.ServiceContainer service, ClBackendConnection backendConnection,
			String sessionId, String participant) {
		this.service = service;
		this.backend = backendConnection;
		this.sessionId = sessionId;
		this.participant = participant;
		Class<?> clazz = service.service.getOutboundInterface();
		// The proxy is built with the outbound interface's own class loader, so the generated
		// proxy class can see that interface.
		proxyObject = createClientProxy(clazz.getClassLoader(), clazz);
	}

	public Object getProxy() {
		return proxyObject;
	}

	/**
	 * Answers the Object methods that reach the invocation handler locally instead of sending
	 * them. toString and hashCode use the proxy's identity hash, and equals is true only for the
	 * very same proxy instance.
	 */
	private Object proxyObjectMethods(Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("toString")) {
			return proxyObject.getClass().getName() + "@" + System.identityHashCode(proxyObject);
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxyObject);
		} else if (name.equals("equals")) {
			return proxyObject == args[0];
		} else {
			throw new RuntimeException(method.getName() + " is not a member of java.lang.Object");
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T createClientProxy(ClassLoader classLoader, final Class<T> proxyInterface) {
		return (T) Proxy.newProxyInstance(classLoader, new Class[] { proxyInterface }, new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (isDeclaringClassAnObject(method)) {
					return proxyObjectMethods(method, args);
				}
				Object arguments = ReflectionUtil.parseArguments(method, args);
				String methodName = getMethodName(method);
				int requestID;
				synchronized (requestNumberMutex) {
					requestID = lastRequest++;
				}
				JsonObject request = createRequest(methodName, arguments, requestID);
				JsonObject container = new JsonObject();
				// Routing envelope. Only the content field goes through encryptContent; generic
				// services also carry the participant, session and service name.
				container.addProperty("id", service.id);
				container.addProperty("kind", "data");
				container.addProperty("path", service.service.getPath());
				container.addProperty("generic", service.service.isGeneric());
				if (service.service.isGeneric()) {
					container.addProperty("participant", participant);
					container.addProperty("session", sessionId);
					container.addProperty("service", service.service.getName());
				}
				container.addProperty("content", encryptContent(request.toString()));

				Response r = new Response();
				boolean waiting = false;
				// The return type decides the call style. A CompletableFuture registers a pending
				// entry that handle() completes later. void or Void is fire-and-forget and returns
				// null. Any other return type is logged and rejected before anything is sent.
				if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
					// The future is created reflectively from the declared return type, so a
					// CompletableFuture subclass works only if it has a no-argument constructor.
					r.future = (CompletableFuture<Object>) method.getReturnType().getDeclaredConstructor().newInstance();
					Type returnType = method.getGenericReturnType();
					// A raw CompletableFuture gives no type to convert the result into, so the
					// call fails here, before registration or sending.
					if (!(returnType instanceof ParameterizedType)) {
						throw new RuntimeException(MessageFormat.format(
								"The method {0} must return parameterized CompletableFuture", method.getName()));
					}
					Type[] actualTypeArguments = ((ParameterizedType) returnType).getActualTypeArguments();
					r.responseClass = actualTypeArguments[0];
					// The entry is registered before sendMessage, so a reply that arrives quickly
					// on another thread still finds it.
					waitingResponses.put(requestID, r);
					waiting = true;
				} else if (void.class.equals(method.getReturnType()) || Void.class.equals(method.getReturnType())) {
				} else {
					String message = MessageFormat.format(
							"The method {0}.{1} must return parameterized CompletableFuture or void",
							proxyInterface.getSimpleName(), method.getName());
					CodeTogetherCore.log(message);
					throw new RuntimeException(message);
				}
				backend.sendMessage(container.toString());
				if (waiting) {
					return r.future;
				} else {
					return null;
				}
			}
		});
	}

	private static boolean isDeclaringClassAnObject(Method method) {
		return method.getDeclaringClass() == Object.class;
	}

	private static String getMethodName(Method method) {
		return method.getName();
	}

	/**
	 * The request is assembled in order: the numeric id, "jsonrpc":"2.0", the method name, then
	 * params when there are any.
	 */
	private JsonObject createRequest(String methodName, Object arguments, int id) {
		JsonObject request = new JsonObject();
		addId(id, request);
		addProtocolAndMethod(methodName, request);
		addParameters(arguments, request);
		return request;
	}

	private void addId(int id, JsonObject request) {
		request.addProperty("id", id);
	}

	private void addProtocolAndMethod(String methodName, JsonObject request) {
		request.addProperty("jsonrpc", "2.0");
		// Generic services qualify the method with the service name: service "console" and method
		// "open" give "console/open". ClJsonRPCService strips this prefix before lookup.
		if (service.service.isGeneric()) {
			request.addProperty("method", service.service.getName() + '/' + methodName);
		} else {
			request.addProperty("method", methodName);
		}
	}

	/**
	 * Shapes params from the parsed arguments. Arrays and collections become JSON arrays with each
	 * element serialized, and maps become an object. An empty array, collection or map, or null,
	 * omits params entirely. Any other value is serialized as params itself.
	 */
	private void addParameters(Object arguments, JsonObject request) {
		if (isArrayArguments(arguments)) {
			addArrayArguments(arguments, request);
		} else if (isCollectionArguments(arguments)) {
			addCollectionArguments(arguments, request);
		} else if (isMapArguments(arguments)) {
			addMapArguments(arguments, request);
		} else if (arguments != null) {
			request.add("params", JsonUtil.GSON.toJsonTree(arguments));
		}
	}

	private boolean isArrayArguments(Object arguments) {
		return arguments != null && arguments.getClass().isArray();
	}

	private void addArrayArguments(Object arguments, JsonObject request) {
		Object[] args = Object[].class.cast(arguments);
		if (args.length > 0) {
			JsonArray paramsNode = new JsonArray();
			for (Object arg : args) {
				JsonElement jsonTree = JsonUtil.GSON.toJsonTree(arg);
				paramsNode.add(jsonTree);
			}
			request.add("params", paramsNode);
		}
	}

	private boolean isCollectionArguments(Object arguments) {
		return arguments != null && Collection.class.isInstance(arguments);
	}

	private void addCollectionArguments(Object arguments, JsonObject request) {
		Collection<?> args = Collection.class.cast(arguments);
		if (!args.isEmpty()) {
			JsonArray paramsNode = new JsonArray();
			for (Object arg : args) {
				paramsNode.add(JsonUtil.GSON.toJsonTree(arg));
			}
			request.add("params", paramsNode);
		}
	}

	private boolean isMapArguments(Object arguments) {
		return arguments != null && Map.class.isInstance(arguments);
	}

	private void addMapArguments(Object arguments, JsonObject request) {
		Map<?, ?> args = Map.class.cast(arguments);
		if (!args.isEmpty()) {
			request.add("params", JsonUtil.GSON.toJsonTree(arguments));
		}
	}

	/**
	 * Decrypts the reply and reads its id, which must be present and an integer. The pending entry
	 * is removed, so each future is completed at most once. Replies with unknown or already
	 * answered ids are ignored.
	 */
	@Override
	public void handle(String incomingMessage, String source) {
		incomingMessage = decryptContent(incomingMessage);
		JsonObject response = jsonParser.parse(incomingMessage).getAsJsonObject();
		int requestID = response.get("id").getAsInt();
		Response handler = waitingResponses.remove(requestID);
		if (handler != null) {
			if (response.has("error")) {
				JsonObject error = response.getAsJsonObject("error");
				// An error becomes an exception whose text is the message, plus the code in
				// brackets unless the code is 0 or absent. Message "bad" with code 5 gives "bad
				// [5]".
				int errorCode = error.has("code") ? error.get("code").getAsInt() : 0;
				String errorMessage = error.get("message").getAsString();
				if (errorCode != 0)
					errorMessage += " [" + errorCode + "]";

				Exception e = new Exception(errorMessage);
				e.fillInStackTrace();
				handler.future.completeExceptionally(e);
			} else if (response.has("result")) {
				// The result is converted with the type argument recorded when the call was made.
				Object result = JsonUtil.fromJsonElement(response.get("result"), handler.responseClass);
				handler.future.complete(result);
			}
		}

	}

	/**
	 * Generic services use backend.encrypt with false, the others encryptURIs. decryptContent
	 * mirrors this choice, and ClJsonRPCService makes the same choice for its side.
	 */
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
