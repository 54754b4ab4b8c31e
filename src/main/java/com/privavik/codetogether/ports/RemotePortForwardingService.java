/*
 * Answers remote requests for the host's shared ports, using the session that SessionManager maps
 * to the backend connection given to init; dispose clears both.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IRemotePortForwardingService;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class RemotePortForwardingService implements IRemotePortForwardingService {

    protected IBackendConnection connection;
    private Session session;

    @Override
    public void init(IBackendConnection connection) {
        this.connection = connection;
        this.session = SessionManager.getInstance().getFor(connection);
    }

    @Override
    public void dispose() {
        this.connection = null;
        this.session = null;
    }

    @Override
    public CompletableFuture<List<PortDetail>> getSharedPorts() {
        // Before init, after dispose, or when no session was found for the connection, an empty
        // list is returned.
        if (session == null)
            return CompletableFuture.completedFuture(Collections.emptyList());
        
        final HostPortsContainer portsContainer = HostPortsContainerManager.getInstance().getFor(session);
        List<PortDetail> sharedPorts = portsContainer.getProcessService().getSharedPorts();
        // The future is created already complete, so the lookup runs on the caller's thread before
        // this returns.
        return CompletableFuture.completedFuture(sharedPorts);
    }
}
