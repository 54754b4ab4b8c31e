/*
 * Per-connection state for one accepted socket on a forwarded port: its channel, pending outgoing
 * buffers, a reused read buffer and status flags.
 */
package com.privavik.codetogether.ports.comms;

import com.privavik.codetogether.ports.PortDetail;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

/**
 * Representation of a socket connected to a forwarded port.
 */
public class ForwardedConnectionInstance {

	public SocketChannel channel;

	public LinkedList<ByteBuffer> dataToSend = new LinkedList<>();

	/**
	 * False while the socket's send buffer is full, so queued data waits for write readiness.
	 */
	public boolean isWriteable = true;

	public String connectionInstanceID;

	public ByteBuffer incomingBuffer = ByteBuffer.allocate(16 * 1024);

	public boolean notifiedClose;
	
	public PortDetail port;
	
	public boolean hasReceivedData;
}
