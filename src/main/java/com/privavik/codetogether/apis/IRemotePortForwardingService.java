/*
 * Answers an incoming query with the shared ports as PortDetail entries. Services binds it to
 * RemotePortForwardingService under "/services/generic".
 */
package com.privavik.codetogether.apis;

import com.privavik.codetogether.comms.IIncomingAPI;
import com.privavik.codetogether.ports.PortDetail;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface IRemotePortForwardingService extends IIncomingAPI {

	public CompletableFuture<List<PortDetail>> getSharedPorts();

}
