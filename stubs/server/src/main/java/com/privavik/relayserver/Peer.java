// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): one connected websocket, as the handlers see it.
package com.privavik.relayserver;

/** One open websocket; sends never block and are dropped once the socket is closed. */
interface Peer {

	/** The request path the socket was opened on, e.g. {@code /services}. */
	String path();

	void sendText(String text);

	void sendBytes(byte[] data);

	boolean isOpen();

	void disconnect();

	/** The network path drops: from now on nothing passes either way, and no close is sent. */
	void cutOff();
}
