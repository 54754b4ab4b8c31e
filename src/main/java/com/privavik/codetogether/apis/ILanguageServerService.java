package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IIncomingAPI;

import java.util.concurrent.CompletableFuture;

/**
 * Passes a language-server method and its parameters as raw strings, and returns the reply as a
 * string.
 */
public interface ILanguageServerService extends IIncomingAPI {
    CompletableFuture<String> handleRequest(String method, String params);
}
