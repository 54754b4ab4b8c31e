package com.privavik.codetogether.ports.comms.structs;

/**
 * The other side closed one forwarded connection.
 */
public class CloseConnectionMessage extends PortForwardingMessage {

	private final String connectionInstanceId;

	public CloseConnectionMessage(String connectionInstanceId) {
		super(PortForwardingMessageCode.CONNECTION_CLOSED);
		this.connectionInstanceId = connectionInstanceId;
	}

	public String getConnectionInstanceId() {
		return connectionInstanceId;
	}
}
