/*
 * Passes run-configuration and execution events from the connection to the session's run manager,
 * one call per event. init first runs the base setup, then gets the remote run service
 * asynchronously and connects the run manager to the session's project with it.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.apis.structs.RunConfig;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClRunEventClient;
import com.privavik.codetogether.idetoide.apis.IClRunService;

public class ClRunEventClient extends AbstractIncomingAPI implements IClRunEventClient {

    @Override
    public void configAdded(RunConfig config) {
        this.session.runManager.configAdded(config);
    }

    @Override
    public void configChanged(RunConfig config) {
        this.session.runManager.configChanged(config);
    }

    @Override
    public void configRemoved(String configId) {
        this.session.runManager.configRemoved(configId);
    }

    @Override
    public void started(String executionId, String configId) {
        this.session.runManager.started(executionId, configId);
    }

    @Override
    public void bindConsole(String executionId, String consoleId) {
        this.session.runManager.bindConsole(executionId, consoleId);
    }

    @Override
    public void ended(String executionId) {
        this.session.runManager.ended(executionId);
    }

    @Override
    public void init(IClBackendConnection connection) {
        // this.session is read right after this call, so it has to come first.
        super.init(connection);

        this.session.clientService.getService(IClRunService.class).thenAccept(service -> {
            // Runs only once the service future completes; events that arrive before that still go
            // straight to the run manager.
            this.session.runManager.connect(this.session.project, service);
        });
    }
}
