/*
 * Contract for a port service tied to a project: start it with a backend connection, share,
 * unshare or manually list ports, notify listeners of changes, encrypt and decrypt bytes, refresh,
 * and stop it, with onStop giving a future for the stop.
 */
package com.privavik.codetogether.ports;

import com.privavik.codetogether.apis.IBackendConnection;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IProcessService extends IPortsService {

    List<PortDetail> getActivePorts();

    List<PortDetail> getSharedPorts();

    String getConnectionID();

    void addListener(IPortsChangedListener listener);

    void removeListener(IPortsChangedListener listener);

    void stop();

    void start(IBackendConnection backendConnection);

    void sharePort(PortDetail port);

    void unSharePort(PortDetail port);

    byte[] encrypt(byte[] encrypt);

    byte[] decrypt(byte[] encrypt);

    void addToManualPortList(PortDetail port);

    void removeFromManualPortList(PortDetail port);

    CompletableFuture<Void> onStop();

    boolean shouldReconnect();

    void refresh();
}
