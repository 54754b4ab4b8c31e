/*
 * Contract the console manager uses to route events: canCreate selects the handler for a new
 * console, canHandle selects the one for terminate and close.
 */
package com.privavik.codetogether.idetoide.console;

import java.util.concurrent.CompletableFuture;

public interface IConsoleHandler {
    boolean canHandle(String id);

    boolean canCreate(String consoleId, String title);

    CompletableFuture<ClConsoleWrapper> create(final String id, final String title, final boolean activate);

    void terminate(String id);

    void close(String id);

    void dispose();
}
