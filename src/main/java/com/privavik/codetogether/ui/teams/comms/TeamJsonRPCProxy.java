/*
 * Turns calls on a service interface into JSON-RPC 2.0 requests sent over a TeamConnection, and
 * matches incoming replies back to the calls that wait for them. The constructor builds a
 * java.lang.reflect.Proxy for the interface and registers this object as an RPC handler on the
 * connection, so handle sees incoming messages. Each interface call picks its target from its
 * first argument, allocates a request ID and serializes the arguments. If the method returns a
 * CompletableFuture, that future is parked in waitingResponses under the ID. handle later finds
 * the entry by the reply's "id", completes the future with the decoded result or an exception, and
 * removes the entry.
 */
package com.privavik.codetogether.ui.teams.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.ReflectionUtil;
import com.privavik.codetogether.ui.teams.model.TeamClient;
import com.privavik.codetogether.ui.teams.model.TeamID;
import com.privavik.codetogether.util.Severity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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

public class TeamJsonRPCProxy<E> implements ITeamJsonRPCHandler {

    /**
     * Pending call state: the type argument of the method's CompletableFuture, used to decode the
     * reply's "result", and the future handed back to the caller.
     */
    private static final class Response {
        Type responseClass;
        CompletableFuture<Object> future;
    }

    private TeamConnection connection;
    /**
     * The proxy instance that getProxy returns; proxyObjectMethods compares against it for equals
     * and uses its identity hash.
     */
    private Object proxyObject;

    /**
     * Keyed by request ID; synchronized because calls put entries and replies read them, possibly
     * on different threads. Entries are removed once their reply arrives.
     */
    private Map<Integer, Response> waitingResponses = Collections.synchronizedMap( //
            new HashMap<Integer, Response>());

    public TeamJsonRPCProxy( //
            TeamConnection connection, //
            Class<E> serviceInterface) {
        this.connection = connection;
        this.proxyObject = createClientProxy( //
                serviceInterface.getClassLoader(), //
                serviceInterface);

        // Once registered, handle may receive replies at any time; it ignores IDs it is not
        // waiting on.
        this.connection.addRPCHandler(this);
    }

    public E getProxy() {
        // Unchecked cast; it holds because proxyObject was built from serviceInterface, which is
        // typed Class<E>.
        return (E) proxyObject;
    }

    /**
     * Answers toString, hashCode and equals locally by identity, so they never become remote
     * calls; equals is true only for the very same proxy instance.
     */
    private Object proxyObjectMethods( //
            Method method, //
            Object[] args) {
        String name = method.getName();
        if (name.equals("toString"))
            return proxyObject.getClass().getName() + "@" + System.identityHashCode(proxyObject);
        else if (name.equals("hashCode"))
            return System.identityHashCode(proxyObject);
        else if (name.equals("equals"))
            return proxyObject == args[0];
        throw new RuntimeException(method.getName() + " is not a member of java.lang.Object");
    }

    private <T> T createClientProxy( //
            ClassLoader classLoader, //
            final Class<T> proxyInterface) {

        return (T) Proxy.newProxyInstance(classLoader, new Class[] { proxyInterface }, new InvocationHandler() {
            @Override
            public Object invoke( //
                    Object proxy, //
                    Method method, //
                    Object[] args) throws Throwable {

                // Methods declared on Object are answered locally instead of being sent.
                if (isDeclaringClassAnObject(method)) {
                    return proxyObjectMethods(method, args);
                }

                // The shape of this value decides how addParameters writes "params".
                Object arguments = ReflectionUtil.parseArguments(method, args);
                final String methodName = getMethodName(method);

                // prepare message for recipient

                TeamClient targetClient = null;
                TeamID targetTeam = null;
                TeamConnection.EncryptWith encryptWith = TeamConnection.EncryptWith.TeamKey;

                // Target rules: a TeamClient first argument that is another client sends to that
                // client alone, with its client key unless the method carries @TeamEncrypt. A
                // TeamClient that is this client itself is used as a team target, so sendToTeam is
                // called. A plain TeamID also goes to the team. Any other first argument, or no
                // arguments, fails below before an ID is allocated.
                if (method.getParameterCount() > 0) {
                    Class<?> param1 = method.getParameterTypes()[0];
                    if (TeamClient.class.isAssignableFrom(param1)) {
                        TeamClient client = (TeamClient) args[0];
                        targetTeam = client;
                        if (!client.clientId.equals(connection.getMyClientID())) {
                            targetClient = client;
                            if (!method.isAnnotationPresent(TeamEncrypt.class)) {
                                encryptWith = TeamConnection.EncryptWith.ClientKey;
                            }
                        }
                    }
                    if (targetTeam == null && TeamID.class.isAssignableFrom(param1)) {
                        targetTeam = (TeamID) args[0];
                    }
                }

                if (targetTeam == null) {
                    throw new IllegalArgumentException("First argument must be either a TeamID or TeamClient");
                }

                // An ID is allocated for every call, including void ones that register no future;
                // a reply to those finds no entry and handle returns false.
                int requestID = connection.allocateRequestID();
                JsonObject jsonrpc = createRequest( //
                        methodName, //
                        arguments, //
                        requestID);

                Response pending = new Response();
                boolean waiting = false;

                // if the method returns a CompletableFuture
                if (CompletableFuture.class.isAssignableFrom(method.getReturnType())) {

                    // The future comes from the declared return type's no-argument constructor, so
                    // that type must be a concrete class with one; CompletableFuture itself
                    // qualifies.
                    pending.future = (CompletableFuture<Object>) method.getReturnType()
                            .getDeclaredConstructor().newInstance();

                    Type returnType = method.getGenericReturnType();
                    if (!(returnType instanceof ParameterizedType))
                        throw new RuntimeException(MessageFormat.format( //
                                "The method {0} must return parameterized CompletableFuture", //
                                method.getName()));
                    Type[] actualTypeArguments = ((ParameterizedType) returnType).getActualTypeArguments();
                    // Only the first type argument is kept, generics included: for
                    // CompletableFuture<List<String>> the reply's result is decoded as
                    // List<String>.
                    pending.responseClass = actualTypeArguments[0];

                    // Registered before sending so that a fast reply arriving on another thread
                    // already finds the entry.
                    waitingResponses.put(requestID, pending);
                    waiting = true;

                } else if (!void.class.equals(method.getReturnType()) && !Void.class.equals(method.getReturnType())) {

                    // Any other return type is rejected after an ID is allocated but before
                    // anything is sent.
                    String message = MessageFormat.format( //
                            "The method {0}.{1} must return parameterized CompletableFuture or void", //
                            proxyInterface.getSimpleName(), //
                            method.getName());
                    CodeTogetherCore.log(message, Severity.ERROR);
                    throw new RuntimeException(message);
                }

                if (targetClient != null) {
                    connection.sendToClient(targetClient, encryptWith, jsonrpc);
                } else {
                    connection.sendToTeam(targetTeam, jsonrpc);
                }

                // Void calls return null right after sending; the caller gets no sign of delivery.
                if (waiting) {
                    return pending.future;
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
     * Builds {"id":…, "jsonrpc":"2.0", "method":…, "params":…}; "params" may be left out, see
     * addParameters.
     */
    private JsonObject createRequest( //
            String methodName, //
            Object arguments, //
            int id) {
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
     * Arrays and collections become a positional JSON array, a map becomes a JSON object of named
     * params, and any other non-null value is serialized as it is. Null or empty input leaves
     * "params" out. For example, arguments {"a", 3} give "params":["a",3].
     */
    private void addParameters(Object arguments, JsonObject request) {
        if (isArrayArguments(arguments))
            addArrayArguments(arguments, request);
        else if (isCollectionArguments(arguments))
            addCollectionArguments(arguments, request);
        else if (isMapArguments(arguments))
            addMapArguments(arguments, request);
        else if (arguments != null)
            request.add("params", JsonUtil.GSON.toJsonTree(arguments));
    }

    private boolean isArrayArguments(Object arguments) {
        return arguments != null && arguments.getClass().isArray();
    }

    private void addArrayArguments(Object arguments, JsonObject request) {
        // Only arrays of references pass this cast; a primitive array such as int[] throws
        // ClassCastException.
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
     * Claims only replies to pending calls. A message without "id", with an ID not in
     * waitingResponses, or with neither "error" nor "result" returns false so other handlers may
     * take it; in the last case the entry stays in the map.
     */
    @Override
    public boolean handle( //
            TeamClient sender, //
            JsonObject jsonrpc) {
        if (!jsonrpc.has("id"))
            return false;

        int requestID = jsonrpc.get("id").getAsInt();

        Response handler = waitingResponses.get(requestID);
        if (handler != null) {
            if (jsonrpc.has("error")) {

                JsonObject error = jsonrpc.getAsJsonObject("error");
                // For example, {"code":-32601,"message":"not found"} becomes "not found [-32601]";
                // a missing or zero code adds no suffix.
                int errorCode = error.has("code") ? error.get("code").getAsInt() : 0;
                String errorMessage = error.get("message").getAsString();
                if (errorCode != 0) {
                    errorMessage += (" [" + errorCode + "]");
                }

                Exception e = new Exception(errorMessage);
                e.fillInStackTrace();
                // The entry is removed before the future completes, so any dependent stage that
                // runs synchronously inside completion already sees the ID gone.
                waitingResponses.remove(requestID);
                handler.future.completeExceptionally(e);

                return true;

            } else if (jsonrpc.has("result")) {

                // Decoded with the type captured from the method's generic return type when the
                // call was made.
                Object result = JsonUtil.fromJsonElement( //
                        jsonrpc.get("result"), //
                        handler.responseClass);
                waitingResponses.remove(requestID);
                handler.future.complete(result);

                return true;

            }
        }

        return false;
    }

}
