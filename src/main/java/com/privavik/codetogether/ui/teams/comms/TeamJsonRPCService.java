/*
 * Serves JSON-RPC 2.0 requests arriving on a TeamConnection by invoking methods of a local object
 * through reflection and sending the outcome back to the sender. The constructor registers this
 * object as an RPC handler. handle claims messages with a "method", resolves that name against
 * interfaceClass, converts "params" into Java arguments and invokes the method on the instance. It
 * answers with a "result" or "error" object under the request's "id". Requests without an "id"
 * still run but get no reply, and CompletableFuture results are answered once they complete.
 */
package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.ReflectionUtil;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.util.Severity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class TeamJsonRPCService implements ITeamJsonRPCHandler {

    private TeamConnection connection;

    /**
     * Instance whose methods are invoked; interfaceClass is the type searched for callable
     * methods.
     */
    private Object proxyObject;
    private Class<?> interfaceClass;

    public TeamJsonRPCService( //
            Object instance, //
            Class<?> interfaceClass, //
            TeamConnection connection) {
        this.connection = connection;
        this.proxyObject = instance;
        this.interfaceClass = interfaceClass;

        this.connection.addRPCHandler(this);
    }

    @Override
    public boolean handle( //
            TeamClient sender, //
            JsonObject jsonrpc) {
        if (!jsonrpc.has("method"))
            return false;

        // -1 marks a request with no reply: the method still runs, but nothing is sent back. Any
        // negative ID is treated the same way.
        int responseID = -1;
        if (jsonrpc.has("id"))
            responseID = jsonrpc.get("id").getAsInt();

        // resolve method
        String method = jsonrpc.get("method").getAsString();
        Set<Method> candidates = ReflectionUtil.findCandidateMethods( //
                new Class[] { interfaceClass }, //
                method);

        // resolve arguments
        JsonElement params = jsonrpc.get("params");
        Method match = null;
        Object[] arguments = null;
        Exception lastMatchException = null;
        // With a single candidate, non-array params and a one-parameter method decode as that one
        // argument. Otherwise params is read as an array with one element per parameter, and extra
        // elements are ignored. Too few elements, a non-array for a multi-parameter method, or a
        // decode failure clears match and keeps the exception for the log. A zero-parameter
        // candidate matches whatever params holds.
        if (candidates.size() == 1) {
            match = candidates.iterator().next();
            if (match.getParameterCount() > 0) {
                try {
                    if ((!JsonUtil.toJsonElement(params).isJsonArray() && match.getParameterCount() == 1)) {
                        // non array argument
                        arguments = new Object[1];
                        arguments[0] = JsonUtil.fromJsonElement( //
                                params, //
                                match.getGenericParameterTypes()[0]);
                    } else {
                        JsonArray arr = (JsonArray) params;
                        arguments = new Object[match.getParameterCount()];
                        for (int i = 0; i < match.getParameterCount(); i++) {
                            arguments[i] = JsonUtil.fromJsonElement( //
                                    arr.get(i), //
                                    match.getGenericParameterTypes()[i]);
                        }
                    }
                } catch (Exception e) {
                    lastMatchException = e;
                    match = null;
                }
            }
        } else if (candidates.size() > 1) {
            // Overloads are tried in the candidate set's iteration order. A zero-parameter method
            // wins when params is absent or an empty array, and a one-parameter method wins when
            // params is not an array and decodes. Otherwise a method whose parameter count equals
            // the array length wins. One-parameter methods seen along the way are kept as a
            // fallback, the last one seen. Example: [1,2] against f(int) and f(int,int) keeps
            // f(int) as fallback and selects f(int,int).
            Method oneArgMatch = null;
            for (Method next : candidates) {
                if (next.getParameterCount() == 0
                        && (params == null || params instanceof JsonArray && ((JsonArray) params).size() == 0)) {
                    // no argument match
                    match = next;
                    break;
                } else if (next.getParameterCount() == 1 && params != null && !(params instanceof JsonArray)) {
                    // convenience non array argument match
                    try {
                        arguments = new Object[] { JsonUtil.fromJsonElement( //
                                params, //
                                next.getGenericParameterTypes()[0]) };
                        match = next;
                        break;
                    } catch (Exception e) {
                        lastMatchException = e;
                        continue;
                    }
                } else if (next.getParameterCount() == 1) {
                    // convenience one argument match used if no other matches possible
                    oneArgMatch = next;
                    continue;
                }

                // Only an exact count match is accepted: params [1,2,3] never selects a
                // two-parameter overload.
                if (next.getParameterCount() > 1 && (params instanceof JsonArray)
                        && ((JsonArray) params).size() == next.getParameterCount()) {
                    try {
                        JsonArray arr = (JsonArray) params;
                        Object[] args = new Object[next.getParameterCount()];
                        for (int i = 0; i < next.getParameterCount(); i++) {
                            args[i] = JsonUtil.fromJsonElement( //
                                    arr.get(i), //
                                    next.getGenericParameterTypes()[i]);
                        }

                        // full argument match
                        match = next;
                        arguments = args;
                        break;

                    } catch (Exception e) {
                        lastMatchException = e;
                        continue;
                    }
                }
            }

            // The fallback decodes the whole params, array or not, into the single parameter, for
            // example [1,2] into a List parameter.
            if (match == null && oneArgMatch != null) {
                // use previously found one argument match
                try {
                    arguments = new Object[] { JsonUtil.fromJsonElement( //
                            params, //
                            oneArgMatch.getGenericParameterTypes()[0]) };
                    match = oneArgMatch;
                } catch (Exception e) {
                    lastMatchException = e;
                }
            }
        }

        // An unmatched request is logged and returns false, and no error response is sent even
        // when it carried an ID.
        if (match == null) {
            // no match
            CodeTogetherCore.log( //
                    "No match for given arguments for invoked method " + method + " " + params, //
                    Severity.ERROR, //
                    lastMatchException);
            return false;
        }

        JsonObject responseContent = new JsonObject();
        responseContent.addProperty("jsonrpc", "2.0");
        responseContent.addProperty("id", responseID);

        try {
            // A method is invoked with no arguments when none were decoded, which covers
            // zero-parameter methods.
            Object result = arguments != null && arguments.length > 0 ? //
                    match.invoke(proxyObject, arguments) : //
                    match.invoke(proxyObject);

            // Replies use the sender's client key when the key manager holds its public key, and
            // the team key otherwise.
            TeamConnection.EncryptWith encryptWith = connection.getKeyManager().hasPublicKeyFor(sender) ? //
                    TeamConnection.EncryptWith.ClientKey : //
                    TeamConnection.EncryptWith.TeamKey;

            if (responseID >= 0) {
                if (result != null) {
                    if (result instanceof CompletableFuture<?>) {
                        CompletableFuture<?> f = (CompletableFuture<?>) result;
                        // The reply is sent later, on whichever thread completes the future;
                        // responseContent is filled in at that time.
                        f.thenAccept(futureResult -> {
                            responseContent.add("result", JsonUtil.toJsonElement(futureResult));
                            connection.sendToClient(sender, encryptWith, responseContent);
                        }).exceptionally(throwable -> {

                            JsonObject error = new JsonObject();
                            error.addProperty("code", 0);
                            // On failure this dependent stage receives a CompletionException
                            // wrapping the original cause, so the message is that wrapper's
                            // toString.
                            error.addProperty("message", throwable.toString());
                            responseContent.add("error", error);
                            connection.sendToClient(sender, encryptWith, responseContent);

                            return null;
                        });

                    } else {
                        responseContent.add("result", JsonUtil.toJsonElement(result));
                        connection.sendToClient(sender, encryptWith, responseContent);
                    }
                } else {
                    // A null or void result is still answered with an explicit "result": null,
                    // because a JSON-RPC success response must carry a result member.
                    responseContent.add("result", JsonNull.INSTANCE);
                    connection.sendToClient(sender, encryptWith, responseContent);
                }
            }
        } catch (Throwable e) {
            // Unwraps InvocationTargetException, so the log and the error message show the invoked
            // method's own exception instead of the reflection wrapper.
            Throwable failure = e;
            if (failure instanceof InvocationTargetException) {
                failure = ((InvocationTargetException) failure).getTargetException();
            }

            // A FileNotFoundException still produces an error reply, but it is not logged.
            if (!(failure instanceof FileNotFoundException)) {
                CodeTogetherCore.log( //
                        "Failure invoking " + method + " with " + params, //
                        Severity.ERROR, //
                        failure);
            }
            if (responseID >= 0) {
                JsonObject error = new JsonObject();
                error.addProperty("code", 0);
                error.addProperty("message", failure.toString());
                responseContent.add("error", error);

                TeamConnection.EncryptWith encryptWith = connection.getKeyManager().hasPublicKeyFor(sender) ? //
                        TeamConnection.EncryptWith.ClientKey : //
                        TeamConnection.EncryptWith.TeamKey;

                connection.sendToClient(sender, encryptWith, responseContent);
            }
        }

        // Returns true whenever a method was matched, even if the invocation failed, so the
        // message is treated as handled.
        return true;
    }

}
