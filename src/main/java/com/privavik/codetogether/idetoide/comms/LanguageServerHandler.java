/*
 * Bridges a local language-server client to a remote language contribution within a session.
 * open() fetches the contribution service, creates a "generic" contribution and sends an "open"
 * frame with its service path; a matching "ready" frame in onMessage then completes the ready
 * future. Outgoing requests are wrapped in "data" frames whose params are encrypted with the
 * session. Incoming "data" frames go through handle(), which either decrypts the result and
 * forwards the rebuilt JSON to the callback, or logs an error and drops the message. Both close()
 * and a "close" frame replace the ready future with a fresh one, so a future obtained earlier
 * never reports later readiness.
 */
package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.comms.IJsonRPC;
import com.privavik.codetogether.idetoide.apis.IClLanguageContributionService;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

public class LanguageServerHandler implements IJsonRPC {

    /**
     * Used both to create and destroy the contribution and to build its path, e.g.
     * "/services/languages/generic/" followed by the id returned from create.
     */
    private static final String CONTRIBUTION_ID = "generic";

    /**
     * Routing key: every outgoing frame carries it, and onMessage ignores frames with any other
     * id.
     */
    public final int serviceId;
    private final JsonParser parser;
    private final ClSession session;
    private final Sender sender;
    private final Callback callback;
    /**
     * Completed by a "ready" frame and replaced, not reset, on close, so isReady depends on which
     * instance is current.
     */
    private CompletableFuture<LanguageServerHandler> ready = new CompletableFuture<>();
    private IClLanguageContributionService contributionService;

    public LanguageServerHandler(ClSession session, int serviceId, Sender sender, Callback callback) {
        this.session = session;
        this.sender = sender;
        this.callback = callback;

        this.serviceId = serviceId;
        parser = new JsonParser();
    }

    /**
     * Returns the current future straight away; it completes only when the peer answers with a
     * "ready" frame for this serviceId, not when the "open" frame is sent.
     */
    public CompletableFuture<LanguageServerHandler> open() {
        if(ready.isDone()) {
            return ready;
        }

        // Two async hops: the service lookup, then contribution creation, whose id becomes the
        // last path segment.
        session.clientService.getService(IClLanguageContributionService.class).thenAccept(service -> {
            contributionService = service;
            service.create(CONTRIBUTION_ID).thenAccept(lspId -> {
                String servicePath = "/services/languages/" + CONTRIBUTION_ID + "/" + lspId;
                sender.send("{" +
                    "\"kind\":\"open\"," +
                    "\"id\":" + serviceId + "," +
                    "\"session\":\"" + session.uuid + "\"," +
                    "\"participant\":\"" + session.participant.id + "\"," +
                    "\"path\":\"" + servicePath + "\"" +
                    "}");
            });
        });

        return ready;
    }

    public void close() {
        // contributionService is set only once the service lookup has completed, so closing
        // earlier skips destroy.
        if(contributionService != null) {
            contributionService.destroy(CONTRIBUTION_ID);
        }
        // A fresh future makes isReady false and lets the next open run the handshake again.
        ready = new CompletableFuture<>();
    }

    public boolean isReady() {
        return ready.isDone();
    }

    public void sendMessage(String message) {
        JsonObject container = new JsonObject();
        container.addProperty("id", serviceId);
        container.addProperty("kind", "data");
        container.addProperty("content", encryptRequest(message));
        sender.send(container.toString());
    }

    /**
     * Returns true whenever the id matches, even for an unknown kind, so the caller stops offering
     * the frame to other handlers; false means the frame belongs elsewhere.
     */
    public boolean onMessage(JsonObject obj) {
        if (!obj.has("id")) return false;

        int id = obj.get("id").getAsInt();
        if(serviceId != id) return false;
        String kind = obj.get("kind").getAsString();
        if("ready".equals(kind)) {
            ready.complete(this);
        } else if("close".equals(kind)) {
            ready = new CompletableFuture<>();
        } else if("data".equals(kind)) {
            String content = obj.get("content").getAsString();
            // Incoming content is handled as a response with no source.
            handle(content, null);
        }
        return true;
    }

    @Override
    public void handle(String message, String source) {
        JsonObject responseObj = parser.parse(message).getAsJsonObject();

        // A result may be wrapped as {"compressed":true,"result":"..."}; the flag is read and the
        // inner value replaces the wrapper before the checks below.
        JsonElement resultObj = responseObj.get("result");
        boolean decompress = false;
        if(resultObj != null && resultObj.isJsonObject()) {
            JsonObject result = resultObj.getAsJsonObject();
            decompress = result.has("compressed") && result.get("compressed").getAsBoolean();
            resultObj = result.get("result");
        }
        // A missing, object or JSON-null result carries no encrypted payload; if an error object
        // is present it is logged and the message is dropped, otherwise the response is forwarded
        // unchanged.
        if(resultObj == null || resultObj.isJsonObject() || resultObj.isJsonNull()) {
            JsonElement errorObj = responseObj.get("error");
            if(errorObj != null && errorObj.isJsonObject()) {
                String error = null;
                // Error text comes from "data" first, then "message", then the whole error object.
                JsonElement data = errorObj.getAsJsonObject().get("data");
                if(data != null) {
                    error = errorObj.getAsJsonObject().get("data").toString();
                } else {
                    JsonElement errorMessage = errorObj.getAsJsonObject().get("message");
                    if(errorMessage != null) {
                        error = errorMessage.toString();
                    }
                }
                if(error == null) {
                    error = errorObj.toString();
                }
                CodeTogetherCore.log("Remote call failed with the following error:\n" + error);
                return;
            }
        } else {
            // Any other result is taken as encrypted text; it is decrypted (decompressed if
            // flagged), parsed, and put back so the callback sees plain JSON.
            String encrypted = resultObj.getAsString();
            String result = session.decrypt(encrypted, decompress);
            JsonElement encryptedJson = parser.parse(result);
            responseObj.add("result", encryptedJson);
        }

        callback.handle(responseObj.toString());
    }

    @NotNull
    private String encryptRequest(String message) {
        JsonElement content = parser.parse(message);
        if(content.isJsonObject()) {
            JsonObject obj = content.getAsJsonObject();
            if(obj.has("params")) {
                JsonObject paramsObj = obj.get("params").getAsJsonObject();
                if(paramsObj.has("textDocument") || paramsObj.has("item") || paramsObj.has("query")) {
                    JsonArray array = new JsonArray();
                    array.add(session.uuid);
                    array.add(session.encrypt(paramsObj.toString()));
                    obj.add("params", array);
                } else if(paramsObj.has("command") && paramsObj.has("arguments")) {
                    paramsObj.addProperty("session", session.uuid);
                    JsonArray array = new JsonArray();
                    array.add(session.encrypt(paramsObj.get("arguments").toString()));
                    paramsObj.add("arguments", array);
                    JsonArray paramsArray = new JsonArray(2);
                    paramsArray.add(paramsObj);
                    paramsArray.add(JsonNull.INSTANCE);
                    obj.add("params", paramsArray);
                }
            }
        }
        return content.toString();
    }


    @FunctionalInterface
    public interface Sender {
        void send(String message);
    }

    @FunctionalInterface
    public interface Callback {
        void handle(String message);
    }

}
