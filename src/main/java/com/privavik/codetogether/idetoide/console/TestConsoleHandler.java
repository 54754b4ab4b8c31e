/*
 * Claims consoles that the test manager identifies by id and title, but its future completes with
 * null, so the manager stores no wrapper and drops later output for them. canHandle is always
 * false, so terminate and close are never routed here.
 */
package com.privavik.codetogether.idetoide.console;

import com.privavik.codetogether.idetoide.session.ClSession;

import java.util.concurrent.CompletableFuture;

public class TestConsoleHandler implements IConsoleHandler {

    private ClSession session;

    public TestConsoleHandler(ClSession session) {
        this.session = session;
    }

    @Override
    public boolean canHandle(String id) {
        return false;
    }

    @Override
    public boolean canCreate(String consoleId, String title) {
        return session.testManager.isTestConsole(consoleId, title);
    }

    @Override
    public CompletableFuture<ClConsoleWrapper> create(String id, String title, boolean activate) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void terminate(String id) { }

    @Override
    public void close(String id) { }

    @Override
    public void dispose() { }
}
