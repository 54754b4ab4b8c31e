package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Passes a whole language-server JSON-RPC message, with a uri, as raw strings, and returns the reply
 * as a string.
 */
public interface ILanguageServerService extends IIncomingAPI {
    CompletableFuture<String> handleRequest(String uri, String message);
}
