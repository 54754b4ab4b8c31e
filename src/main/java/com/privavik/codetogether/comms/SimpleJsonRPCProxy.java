/*
 * Turns calls on a dynamic proxy of a given interface into JSON-RPC 2.0 request text, handed to
 * the subclass's sendMessage, and matches incoming responses back to those calls by id. Each call
 * takes a fresh id from nextRequestID. A method returning a parameterized CompletableFuture gets a
 * pending future stored under that id, which handle later completes with the converted result or
 * fails with the error. A void method has its id noted so that its reply is dropped, and methods
 * declared on Object are answered locally.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.util.Severity;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

abstract public class SimpleJsonRPCProxy implements ISimpleJsonRPC {
	/**
	 * A pending call: the future handed to the caller and the declared type of its result, taken
	 * from the CompletableFuture type argument.
	 */
	private static final class Response {
		Type responseClass;
	    CompletableFuture<Object> future;
	}

	private Object proxyObject;
	
	/**
	 * Locks only around nextRequestID, so calls on different threads draw ids one at a time.
	 */
	private Object requestNumberMutex = new Object();
	/**
	 * Ids of calls awaiting a result; each entry is removed when its response is handled.
	 */
	private Map<Integer, Response> waitingResponses = Collections.synchronizedMap(new HashMap<Integer, Response>());	
	/**
	 * Ids of void calls whose responses handle consumes and discards.
	 */
	private Set<Integer> ignoreResponses = Collections.synchronizedSet(new HashSet<>());	
	private JsonParser jsonParser = new JsonParser();
	
	public SimpleJsonRPCProxy(Class<?> interfaceClass) {
		this.proxyObject = createClientProxy(interfaceClass.getClassLoader(), interfaceClass);
	}

	protected abstract int nextRequestID();
	
	protected abstract void sendMessage(String message);
	
	public Object getProxy() {
		return this.proxyObject;
	}
	
    /**
     * Answers toString, hashCode and equals by the proxy's identity, so it equals only itself; any
     * other Object method throws.
     */
    private Object proxyObjectMethods(Method method, Object[] args) {
        String name = method.getName();

        if (name.equals("toString"))
            return this.proxyObject.getClass().getName() + "@" + System.identityHashCode(this.proxyObject);

        if (name.equals("hashCode"))
            return System.identityHashCode(this.proxyObject);

        if (name.equals("equals"))
            return this.proxyObject == args[0];

        throw new RuntimeException(method.getName() + " is not a member of java.lang.Object");
    }
	
	private <T> T createClientProxy(final ClassLoader classLoader, final Class<T> proxyInterface) {
		return (T) Proxy.newProxyInstance(classLoader, new Class[] { proxyInterface }, new InvocationHandler() {
			
			@SuppressWarnings("unchecked")
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (isDeclaringClassAnObject(method)) {
					return proxyObjectMethods(method, args);
				}
				
				Object arguments = ReflectionUtil.parseArguments(method, args);
				String methodName = getMethodName(method);
				int requestID;
				
				synchronized (requestNumberMutex) {
					requestID = nextRequestID();
				}
				
				// a single parameter is sent as is, not wrapped in an array
				if (method.getParameterCount() == 1 && arguments instanceof Object[]) {
					arguments = ((Object[]) arguments)[0];
				}
				JsonObject request = createRequest(methodName, arguments, requestID);
				
				Response r = new Response();
				boolean waiting = false;

				// The future is created from the declared return type's no-argument constructor.
				// It is registered before sendMessage so that a response arriving at once finds
				// its handler.
				if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {
					r.future = (CompletableFuture<Object>)method.getReturnType().getDeclaredConstructor().newInstance();
					Type returnType = method.getGenericReturnType();
					if (!(returnType instanceof ParameterizedType)) {
						throw new RuntimeException(MessageFormat.format("The method {0} must return parameterized CompletableFuture", method.getName()));
					}
					ParameterizedType fm = (ParameterizedType) returnType;
					Type[] actualTypeArguments = fm.getActualTypeArguments();
					// For CompletableFuture<List<String>> this is List<String>, which handle
					// passes to fromJsonElement.
					r.responseClass = actualTypeArguments[0];
					waitingResponses.put(requestID, r);
					waiting = true;
				}
				else if (void.class.equals(method.getReturnType()) || Void.class.equals(method.getReturnType())) {
					// Void calls are still sent with an id; handle swallows their reply.
					ignoreResponses.add(requestID);
				}
				else {
					// Any other return type is logged and rejected before anything is sent.
					String message = MessageFormat.format("The method {0}.{1} must return parameterized CompletableFuture or void", proxyInterface.getSimpleName(), method.getName());
					CodeTogetherCore.log(message, Severity.ERROR);
					throw new RuntimeException(message);
				}

				sendMessage(request.toString());

				return waiting ? r.future : null;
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
	 * Builds {"id":7,"jsonrpc":"2.0","method":"m","params":...}, leaving params out when
	 * addParameters adds none.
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
		request.addProperty("method", methodName);
	}

	/**
	 * Arrays and collections become a JSON array of each element's tree, maps become a JSON
	 * object, and any other non-null value becomes its GSON tree. Null arguments and empty arrays,
	 * collections or maps leave params out; for example, arguments {"a", 3} give params ["a",3].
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
	 * Returns false when the id matches no pending or ignored call, leaving the message
	 * unconsumed; a matched id returns true whatever the message contains.
	 */
	@Override
	public boolean handle(String incomingMessage) {
		JsonObject response = jsonParser.parse(incomingMessage).getAsJsonObject();
		int requestID = response.get("id").getAsInt();
		if (ignoreResponses.remove(requestID)) {
			return true;
		}

		// The handler is removed when its response arrives. A response that has neither "error" nor
		// "result" leaves the future pending.
		Response handler = waitingResponses.remove(requestID);
		
		if (handler != null) {
			if (response.has("error")) {
				JsonObject error = response.getAsJsonObject("error");
				// A nonzero code is appended to the error message, so message "bad input" with
				// code -32602 becomes "bad input [-32602]". A missing code counts as 0 and leaves
				// the message unchanged.
				int errorCode = error.has("code") ? error.get("code").getAsInt() : 0;
				String errorMessage = error.get("message").getAsString();
				if (errorCode != 0) {
					errorMessage += " [" + errorCode + "]";
				}
				Exception e = new Exception(errorMessage);
				e.fillInStackTrace();
				handler.future.completeExceptionally(e);
			} else if (response.has("result")) {
				// The result is converted to the type recorded when the call was made.
				Object result = JsonUtil.fromJsonElement(response.get("result"), handler.responseClass);
				handler.future.complete(result);
			}
			return true;
		}
		return false;
	}


}
