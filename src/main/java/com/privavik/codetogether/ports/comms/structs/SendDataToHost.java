package com.privavik.codetogether.ports.comms.structs;

import java.nio.ByteBuffer;

/**
 * Data from a participant's local client, for the host's forwarded connection.
 */
public class SendDataToHost extends PortForwardingMessage {

	private final String forwardedConnectionId;
	private final ByteBuffer data;

	public SendDataToHost(String forwardedConnectionId, ByteBuffer data) {
		super(PortForwardingMessageCode.SEND_DATA_TO_HOST);
		this.forwardedConnectionId = forwardedConnectionId;
		this.data = data;
	}

	/**
	 * @return the connection instance id the data belongs to
	 */
	public String getForwardedConnectionId() {
		return forwardedConnectionId;
	}

	/**
	 * @return the plain data, decrypted and decompressed, positioned at its start for a channel
	 *         write
	 */
	public ByteBuffer getData() {
		return data;
	}
}
