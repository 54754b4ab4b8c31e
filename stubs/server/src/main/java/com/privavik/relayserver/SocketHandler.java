// A small working replacement for the plug-in's collaboration server, written from the plug-in's callers (not its
// code): what a websocket path does with its sockets. One instance per socket.
package com.privavik.relayserver;

interface SocketHandler {

	void onText(String text);

	/** Binary frames: only the port-forwarding socket uses them. */
	default void onBinary(byte[] data) {
	}

	/** Called once, however the socket ended. */
	void onClose();

	/** Called by the keep-alive timer at least every 10 s. */
	void keepAlive();
}
