/*
 * Forwards requests to list run configurations, start a run or stop an execution to the run
 * manager of the session bound to the connection. init must run before the other methods, because
 * it sets the session they use.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IRunService;
import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;

import java.util.concurrent.CompletableFuture;

public class RunService implements IRunService {

    private Session session;

    @Override
    public CompletableFuture<RunConfig[]> getRunConfigs() {
        return session.runManager.getRunConfigs();
    }

    @Override
    public void start(String runId) {
        session.runManager.start(runId);
    }

    @Override
    public void stop(String executionId) {
        session.runManager.stop(executionId);
    }

    @Override
    public void init(IBackendConnection connection) {
        // The session is looked up once and held for all later calls.
        this.session = SessionManager.getInstance().getFor(connection);
    }

    @Override
    public void dispose() {

    }

}
