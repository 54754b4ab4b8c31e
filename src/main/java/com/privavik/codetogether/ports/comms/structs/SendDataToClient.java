package com.privavik.codetogether.ports.comms.structs;

import java.nio.ByteBuffer;

/**
 * Data from the host's shared server, for a participant's forwarded connection.
 */
public class SendDataToClient extends PortForwardingMessage {

	private final String forwardedConnectionId;
	private final ByteBuffer data;

	public SendDataToClient(String forwardedConnectionId, ByteBuffer data) {
		super(PortForwardingMessageCode.SEND_DATA_TO_CLIENT);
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
