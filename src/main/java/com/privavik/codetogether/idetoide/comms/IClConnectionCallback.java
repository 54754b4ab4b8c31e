/*
 * Callback told when a backend connection opens, with the connection, Tyrus client manager,
 * endpoint config, URI and endpoint, and again when it closes.
 */
package com.privavik.codetogether.idetoide.comms;

import com.privavik.codetogether.idetoide.apis.IClBackendConnection;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.Endpoint;

import java.net.URI;

import org.glassfish.tyrus.client.ClientManager;

public interface IClConnectionCallback {

	void opened(IClBackendConnection backendConnection, ClientManager clientManager, ClientEndpointConfig config, URI uri, Endpoint endpoint);

	void closed();

}
