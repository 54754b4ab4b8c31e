/*
 * Callback told when a backend connection opens, receiving the connection and Tyrus websocket
 * client objects, and when it closes.
 */
package com.privavik.codetogether.comms;

import com.privavik.codetogether.apis.IBackendConnection;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.Endpoint;

import org.glassfish.tyrus.client.ClientManager;

public interface IConnectionCallback {

	void opened(IBackendConnection backendConnection, ClientManager client, ClientEndpointConfig cec, Endpoint endpoint);

	void closed();

}
