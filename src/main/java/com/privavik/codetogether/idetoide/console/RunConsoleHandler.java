/*
 * Claims consoles that the session's run manager recognizes as run consoles, both for creation and
 * for later events. Instead of building a view, it hands back the wrapper that run manager already
 * holds. Terminate, close and dispose do nothing here, so the run manager keeps control of those
 * consoles.
 */
package com.privavik.codetogether.idetoide.console;

import com.privavik.codetogether.idetoide.session.ClSession;

import java.util.concurrent.CompletableFuture;

public class RunConsoleHandler implements IConsoleHandler {

    private ClSession session;

    public RunConsoleHandler(ClSession session) {
        this.session = session;
    }

    @Override
    public boolean canHandle(String id) {
        return session.runManager.isRunConsole(id);
    }

    @Override
    public boolean canCreate(String consoleId, String title) {
        return canHandle(consoleId);
    }

    @Override
    public CompletableFuture<ClConsoleWrapper> create(final String id, final String title, final boolean activate) {
        CompletableFuture<ClConsoleWrapper> consoleFuture = new CompletableFuture<>();
        // The future completes at once; a null from getConsole means the manager stores no wrapper
        // for this id.
        consoleFuture.complete(session.runManager.getConsole(id));
        return consoleFuture;
    }

    @Override
    public void terminate(String id) { }

    @Override
    public void close(String id) { }

    @Override
    public void dispose() { }
}
