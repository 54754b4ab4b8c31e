/*
 * Serves incoming JSON-RPC requests by calling methods on a local instance. handle parses the
 * request and picks a method of the target interface with the requested name whose parameters the
 * params can be converted to. It then invokes that method and writes the reply through the
 * subclass's sendMessage. Requests without an id get no reply, and messages with no method field
 * or no usable method return false.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.util.Severity;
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

abstract public class SimpleJsonRPCService implements ISimpleJsonRPC {
	private Object proxyObject;
	private Class<?> targetInterface;
	
	private JsonParser jsonParser = new JsonParser();
	
	public SimpleJsonRPCService(Object instance, Class<?> targetInterface) {
		this.proxyObject = instance;
		this.targetInterface = targetInterface;
	}

	abstract protected void sendMessage(String message);
	
	public boolean handle(String content)  {
		JsonObject request = jsonParser.parse(content).getAsJsonObject();
		if (!request.has("method")) {
			return false;
		}
		
		// -1 marks a request without an id; every reply below is guarded by responseID >= 0.
		int responseID = -1;
		if (request.has("id")) {
			responseID = request.get("id").getAsInt();
		}
		String method = request.get("method").getAsString();
		Set<Method> candidates = ReflectionUtil.findCandidateMethods(new Class<?>[] {targetInterface}, method);
		JsonElement params = request.get("params");

		Method match = null;
		Object[] arguments = null;
		
        // With a single candidate, array params, or any parameter count other than one, are read
        // element by element; otherwise the whole params value is the single argument. Any
        // conversion failure, such as a non-array for two parameters, clears match so that handle
        // returns false.
        if (candidates.size() == 1) {                			
			match = candidates.iterator().next();
			if (match.getParameterCount() > 0) {
				try {
					if (JsonUtil.toJsonElement(params).isJsonArray() || match.getParameterCount() != 1) {
						JsonArray arr = (JsonArray) params;
						arguments = new Object[match.getParameterCount()];
						for (int i = 0; i < match.getParameterCount(); i++) {
							arguments[i] = JsonUtil.fromJsonElement(arr.get(i), match.getGenericParameterTypes()[i]);
						}
					}
					else {
						arguments = new Object[1];
						arguments[0] = JsonUtil.fromJsonElement(params, match.getGenericParameterTypes()[0]);
					}
				}
				catch (Exception e) {
					match = null;
				}
			}
		}
		else if (candidates.size() > 1) {
			// Candidates are tried in set order and the first that fits wins. A fit is a
			// zero-parameter method when params are absent or empty, a one-parameter method that
			// converts non-array params, or a multi-parameter method whose count equals the array
			// size.
			Method oneArgMatch = null;
			for (Method next : candidates) {
				if (next.getParameterCount() == 0 && (params == null || params instanceof JsonArray && ((JsonArray) params).size() == 0)) {
					match = next;
					break;
				}
				
				// A failed conversion here skips the method without recording it as the
				// one-parameter fallback.
				if (next.getParameterCount() == 1 && params != null && !(params instanceof JsonArray)) {
					try {
						arguments = new Object[] {JsonUtil.fromJsonElement(params, next.getGenericParameterTypes()[0])};
						match = next;
						break;
					}
					catch (Exception e) {
						// select another one
						continue;
					}
				}
				
				// The last one-parameter method seen is kept and tried after the loop with the
				// whole params value, so array params such as [1,2] can fill a single list
				// parameter.
				if (next.getParameterCount() == 1) {
					oneArgMatch = next;
					continue;
				}

				if (next.getParameterCount() > 1 && params instanceof JsonArray && ((JsonArray) params).size() == next.getParameterCount()) {
					try {
						JsonArray arr = (JsonArray) params;
						Object[] args = new Object[next.getParameterCount()];
						for (int i = 0; i < next.getParameterCount(); i++) {
							args[i] = JsonUtil.fromJsonElement(arr.get(i), next.getGenericParameterTypes()[i]);
						}
						match = next;
						arguments = args;
						break;
					}
					catch (Exception e) {
						// select another one
					}
				}
			}
			if (match == null && oneArgMatch != null) {
				try {
					arguments = new Object[] {JsonUtil.fromJsonElement(params, oneArgMatch.getGenericParameterTypes()[0])};
					match = oneArgMatch;
				}
				catch (Exception e) {
					// no overload takes these params
				}
			}
		}
				
		if (match == null) {
			return false;
		}
		
		JsonObject responseContent = new JsonObject();
		responseContent.addProperty("jsonrpc", "2.0");
		responseContent.addProperty("id", responseID);
		try {
			Object result;
			if (arguments != null && arguments.length > 0) {
				result = match.invoke(proxyObject, arguments);
			} else {
				result = match.invoke(proxyObject);
			}

			if (responseID >= 0) {
				if (result != null) {
					if (result instanceof CompletableFuture) {
						CompletableFuture<?> f = (CompletableFuture<?>) result;
						// A future's reply is sent only when it completes. exceptionally follows
						// thenAccept, so a failure inside thenAccept also sends an error. For a
						// failed future, the error message is typically a CompletionException
						// wrapping the cause.
						f.thenAccept(futureResult -> {
							responseContent.add("result", JsonUtil.toJsonElement(futureResult));
							sendMessage(responseContent.toString());
						}).exceptionally(throwable -> {
							JsonObject error = new JsonObject();
							error.addProperty("code", 0);
							error.addProperty("message", throwable.toString());						
							responseContent.add("error", error);
							sendMessage(responseContent.toString());
							return null;
						});
					}
					else {
						responseContent.add("result", JsonUtil.toJsonElement(result));
						sendMessage(responseContent.toString());
					}
				} else {					
					// A null result, as from a void method, is answered with "result": null.
					responseContent.add("result", JsonNull.INSTANCE);
					sendMessage(responseContent.toString());
				}
			}
		}
		catch(Throwable e)
		{
			// Unwrapping makes the log and the reply carry the method's own exception. A
			// FileNotFoundException is not logged but is still answered.
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException)e).getTargetException();
			}
			if (!(e instanceof FileNotFoundException)) {
				CodeTogetherCore.log("Failure invoking " + method + " with " + params, Severity.ERROR, e);
			}
			if (responseID >= 0) {
				JsonObject error = new JsonObject();
				error.addProperty("code", 0);
				error.addProperty("message", e.toString());				
				responseContent.add("error", error);
				sendMessage(responseContent.toString());
			}
		}

		return true;
	}
}
